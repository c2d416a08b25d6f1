package de.priririo.fim.dagmar.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Random;

/**
 * Utility class to peform combinatorial queries.
 */
public class Combinatorics {
	private ArrayList<Integer> candidates = new ArrayList<Integer>();
	private ArrayList<BigInteger> weights = new ArrayList<BigInteger>();
	private BigInteger weightSum = BigInteger.ZERO;

	/**
	 * Adds a cadidate to be included in the query.
	 *
	 * @param candidate The value of the candidate.
	 * @param weight The weight of this cadidate that will be used as chance for
	 *     selecting this candidate in the query.
	 */
	public void add(int candidate, BigInteger weight) {
		candidates.add(candidate);
		weights.add(weight);
		weightSum = weightSum.add(weight);
	}

	/**
	 * Returns whether that are no candidates for the query.
	 *
	 * @return <code>true</code> if that are no candidates, <code>false</code>
	 * otherwise.
	 */
	public boolean isEmpty() {
		return candidates.isEmpty();
	}

	/**
	 * Perform this query. If the query is empty, i.e., no candidates are
	 * defined, the behavior of this method is undefined.
	 *
	 * @param random The random number generator used for selecting the
	 *     candidate.
	 * @return The selected candidate.
	 */
	public int draw(Random random) {
		// Lottery algorithm: the greater the weight, the more likely the
		// candidate is to be selected.
		BigInteger ticket = randomBigInt(random, weightSum);
		// Candidate i wins when its prefix sum first exceeds the ticket. With weights 1 and 3,
		// ticket 0 picks the first and tickets 1 to 3 pick the second, a 1:3 chance. Zero-weight
		// candidates are never picked.
		BigInteger maxTicket = BigInteger.ZERO;
		for (int i = 0; i < candidates.size(); i++) {
			maxTicket = maxTicket.add(weights.get(i));
			if (ticket.compareTo(maxTicket) < 0) {
				return candidates.get(i);
			}
		}
		// Unreachable, since the ticket is below weightSum and the final prefix sum equals
		// weightSum.
		throw new AssertionError();
	}

	/**
	 * Calculate a random uniform distributed number between 0 and the given
	 * big integer.
	 *
	 * @param random The random number generator used.
	 * @param exclusive The exclusive maximum value.
	 * @return A random big integer in the range from 0 (inclusive) to the given
	 *     excluded max value (exclusive).
	 */
	public static BigInteger randomBigInt(Random random, BigInteger exclusive) {
		int bitLength = exclusive.bitLength();
		BigInteger result;
		// Rejection sampling over [0, 2^bitLength). For exclusive 5 (3 bits), the values 5 to 7
		// are redrawn, and more than half of each range is accepted. An exclusive of zero never
		// terminates, which is what draw hits when there are no candidates.
		do {
			result = new BigInteger(bitLength, random);
		} while (result.compareTo(exclusive) >= 0);
		return result;
	}

	/**
	 * Return the faculty of the given number. The faculty of a number
	 * <code>n</code> is defined as <code>n! = n * (n-1) * ... * 1</code>
	 *
	 * @param n The number.
	 * @return <code>n!</code>, the faculty of <code>n</code>
	 */
	public static BigInteger faculty(int n) {
		// Recursion depth is n. Any n below 2, negatives included, gives 1.
		return n <= 1 ? BigInteger.ONE : BigInteger.valueOf(n).multiply(faculty(n - 1));
	}

	/**
	 * Return the binomial coefficient for the given numbers. The binomial
	 * coefficient of <code>n</code> over <code>k</code> is defined as
	 * <code>binom(n, k) = n! / (k! * (n-k)!)</code>
	 *
	 * @param n The upper part of the binomial coefficient.
	 * @param k The lower part of the binomial coefficient.
	 * @return <code>binom(n, k)</code>, the binomial coefficient of <code>n</code>
	 *     over <code>k</code>.
	 */
	public static BigInteger binom(int n, int k) {
		// Each division is exact: 5 over 2 is 120 / 2 / 6 = 10. For k below 0 or above n, the
		// integer division yields 0.
		return faculty(n).divide(faculty(k)).divide(faculty(n - k));
	}
}
