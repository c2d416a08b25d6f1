/*
 * Checks the utility classes through their public behaviour: the arithmetic parser's grouping,
 * functions, bindings and null results, exact factorial and binomial values, weighted drawing, XML
 * layout and escaping, and per-dimension indexing of a BigInteger table.
 */
package de.priririo.fim.dagmar.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UtilTest {
	@Test
	void parserEvaluatesGraphAndBoundVariables() {
		ArithmeticParser parser = new ArithmeticParser(5, 7, 0.7);
		parser.bindVariable("k", 2);
		assertEquals(21.9, parser.parse("(n+edgeCount)*k + e*density - m"), 1e-9);
	}

	@Test
	void parserRules() {
		ArithmeticParser parser = new ArithmeticParser(0, 0, 0);
		assertEquals(7.0, parser.parse("1+2*3"));
		assertEquals(5.0, parser.parse("8-2-1"));
		assertEquals(-1.0, parser.parse("-3+2"));
		assertEquals(2.0, parser.parse("8/2/2"));
		// 512 rather than 64 shows that ^ groups to the right: 2^(3^2) = 2^9.
		assertEquals(512.0, parser.parse("2^3^2"));
		assertEquals(3.0, parser.parse("1+2 & 5 | 2"));
		assertEquals(9.0, parser.parse("(1+2)*3"));
		assertEquals(3.0, parser.parse("(1)+(2)"));
		// 4 + 2 + 1 + 3 = 10, so round takes 2.5 up to 3.
		assertEquals(10.0, parser.parse("sqrt(16)+ceil(1.2)+floor(1.8)+round(2.5)"));
		// Binding the name 2 makes the literal 2 read as that variable, so 2+1 gives 5 + 1 = 6.
		parser.bindVariable("2", 5);
		assertEquals(6.0, parser.parse("2+1"));
		// Incomplete input, an unclosed bracket and an unbound variable each give null instead of
		// throwing.
		assertNull(parser.parse("1+"));
		assertNull(parser.parse("(1+2"));
		assertNull(parser.parse("x*2"));
	}

	@Test
	void combinatorics() {
		assertEquals(BigInteger.valueOf(120), Combinatorics.faculty(5));
		assertEquals(BigInteger.valueOf(10), Combinatorics.binom(5, 2));
		Combinatorics query = new Combinatorics();
		assertTrue(query.isEmpty());
		query.add(0, BigInteger.ZERO);
		query.add(1, BigInteger.ONE);
		query.add(2, BigInteger.ZERO);
		query.add(3, BigInteger.TWO);
		query.add(4, BigInteger.ZERO);
		Set<Integer> drawn = new HashSet<>();
		Random random = new Random(1);
		for (int i = 0; i < 1000; i++) {
			drawn.add(query.draw(random));
		}
		// Over 1000 seeded draws, none lands on the three zero-weight indices, and both nonzero
		// ones appear.
		assertEquals(Set.of(1, 3), drawn);
	}

	@Test
	void xmlBuilder() {
		XmlBuilder xml = new XmlBuilder();
		xml.appendOpenTag("a", "x", XmlBuilder.escape("<'&\">"));
		xml.append("b", "c", "y", "1", "z", "2");
		xml.appendSingletonTag("d");
		xml.appendCloseTag("a");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<a x=\"&lt;&apos;&amp;&quot;&gt;\">\n"
				+ "    <b y=\"1\" z=\"2\">c</b>\n"
				+ "    <d />\n"
				+ "</a>\n", xml.toString());
		// A lone attribute name without a value is rejected, so attributes must come in name-value
		// pairs.
		assertThrows(IllegalArgumentException.class, () -> xml.appendSingletonTag("e", "odd"));
	}

	@Test
	void tableCellsAreIndependent() {
		BigIntTable table = new BigIntTable(2, 3, 4);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 4; k++) {
					table.set(BigInteger.TEN.pow(20).multiply(BigInteger.valueOf(i * 100 + j * 10 + k)), i, j, k);
				}
			}
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 4; k++) {
					assertEquals(BigInteger.TEN.pow(20).multiply(BigInteger.valueOf(i * 100 + j * 10 + k)), table.get(i, j, k));
				}
			}
		}
		// 3 is one past the second size, but the flat offset (0*3+3)*4+0 = 12 lies within 24
		// cells, so this only throws because each dimension is checked on its own.
		assertThrows(IndexOutOfBoundsException.class, () -> table.get(0, 3, 0));
	}
}
