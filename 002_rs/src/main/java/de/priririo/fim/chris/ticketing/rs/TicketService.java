/*
 * Checks a ticket posted as JSON to /ticket/check, marking it PASS or FAIL from its code prefix
 * and the configured account, then returns the same object.
 */
package de.priririo.fim.chris.ticketing.rs;

import de.priririo.fim.chris.ticketing.Data;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/ticket")
public class TicketService {

    // The account comes from the settings ticket.user and ticket.password, Fred and secret when unset.
    private final String USER_NAME = System.getProperty("ticket.user", "Fred");
    private final String PASSWORD = System.getProperty("ticket.password", "secret");

    @POST
    @Path("/check")
    @Consumes({MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Data check(Data data) {

        // All three tests must hold: code "t42" with matching name and password passes, "T42"
        // fails, as startsWith is case-sensitive. A null code, name or password throws instead.
        if (data.getCode().startsWith("t")
                && data.getUserName().equals(USER_NAME)
                && data.getPassword().equals(PASSWORD)) {
            data.setResult("PASS");
        } else {
            data.setResult("FAIL");
        }

        return data;
    }


}
