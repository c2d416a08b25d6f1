// Part of the stand-in for the StarCraft II game process (see the class comment below).
package stubs.sc2;

import SC2APIProtocol.Common.ImageData;
import SC2APIProtocol.Common.Size2DI;
import SC2APIProtocol.Sc2Api.SpatialCameraSetup;
import SC2APIProtocol.Spatial.ObservationRender;
import com.google.protobuf.ByteString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Stand-in for the StarCraft II game process: its render, a plain top-down picture. The map view shows
 * the part of the map around the player's camera, the minimap the whole map with the camera's frame;
 * units are dots, green for the player's own, red for the enemy's (medics lighter).
 */
final class Render {

    static final float VIEW = 24;

    private Render() {
    }

    static ObservationRender draw(World w, World.Player p) {
        SpatialCameraSetup s = p.options.getRender();
        float width = s.hasWidth() ? s.getWidth() : VIEW;
        Size2DI m = s.getResolution();
        float height = width * m.getY() / m.getX();
        float x = Math.max(width / 2, Math.min(World.SIZE - width / 2, p.camX));
        float y = Math.max(height / 2, Math.min(World.SIZE - height / 2, p.camY));
        Rectangle2D.Float view = new Rectangle2D.Float(x - width / 2, y - height / 2, width, height);
        return ObservationRender.newBuilder()
                .setMap(image(w, p, m, view.x, view.y + height, m.getX() / width, null))
                .setMinimap(image(w, p, s.getMinimapResolution(), 0, World.SIZE,
                        (float) s.getMinimapResolution().getX() / World.SIZE, view))
                .build();
    }

    /** Draws the map from (left, top) in world units at scale pixels per unit; a minimap frames the view. */
    private static ImageData image(World w, World.Player p, Size2DI size, float left, float top, float scale,
                                   Rectangle2D.Float view) {
        boolean mini = view != null;
        BufferedImage img = new BufferedImage(Math.max(1, size.getX()), Math.max(1, size.getY()), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float sy = scale * (mini ? (float) size.getY() / size.getX() : 1);
        g.translate(-left * scale, top * sy);
        g.scale(scale, -sy);
        g.setColor(new Color(46, 58, 40));
        g.fill(new Rectangle2D.Float(0, 0, World.SIZE, World.SIZE));
        g.setStroke(new BasicStroke(0.05f));
        g.setColor(new Color(70, 84, 60));
        for (int i = 4; i < World.SIZE; i += 4) {
            g.draw(new Rectangle2D.Float(i, 0, 0, World.SIZE));
            g.draw(new Rectangle2D.Float(0, i, World.SIZE, 0));
        }
        for (World.U u : w.units) {
            float r = mini ? Math.max(World.RADIUS, 1.5f / scale) : World.RADIUS;
            boolean own = u.owner == p;
            g.setColor(u.type == World.MEDIC ? (own ? new Color(150, 255, 150) : new Color(255, 160, 160))
                    : own ? new Color(0, 200, 0) : new Color(220, 30, 30));
            g.fill(new Ellipse2D.Float(u.x - r, u.y - r, 2 * r, 2 * r));
            if (!mini) {
                g.setColor(Color.BLACK);
                g.fill(new Rectangle2D.Float(u.x - r, u.y + r + 0.1f, 2 * r, 0.12f));
                g.setColor(Color.YELLOW);
                g.fill(new Rectangle2D.Float(u.x - r, u.y + r + 0.1f, 2 * r * u.hp / u.hpMax, 0.12f));
            }
        }
        if (mini) {
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(1 / scale));
            g.draw(view);
        }
        g.dispose();
        byte[] bgr = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        return ImageData.newBuilder().setBitsPerPixel(24).setSize(World.size(img.getWidth(), img.getHeight()))
                .setData(ByteString.copyFrom(bgr)).build();
    }
}
