package de.priririo.fim.dagmar.util;

import java.math.BigInteger;
import java.util.Random;

/**
 * Example run of the library, printed as XML. Arguments: the node count
 * <code>n</code> and the edge count <code>m</code> of a graph, a value for
 * the bound variable <code>k</code> and an expression over these variables.
 */
public class Example {
	public static void main(String[] args) {
		int n = Integer.parseInt(args[0]);
		int m = Integer.parseInt(args[1]);
		int k = Integer.parseInt(args[2]);
		double density = 2.0 * m / (n * (n - 1));
		ArithmeticParser parser = new ArithmeticParser(n, m, density);
		parser.bindVariable("k", k);

		BigIntTable pascal = new BigIntTable(n + 1, n + 1);
		Combinatorics draw = new Combinatorics();
		XmlBuilder xml = new XmlBuilder();
		xml.appendOpenTag("example", "n", "" + n, "m", "" + m, "density", "" + density, "k", "" + k);
		xml.append("expression", XmlBuilder.escape(args[3]), "value", "" + parser.parse(args[3]));
		xml.append("faculty", "" + Combinatorics.faculty(n), "n", "" + n);
		xml.append("binom", "" + Combinatorics.binom(n, k), "n", "" + n, "k", "" + k);
		xml.appendOpenTag("pascal");
		for (int i = 0; i <= n; i++) {
			StringBuilder row = new StringBuilder();
			for (int j = 0; j <= i; j++) {
				pascal.set(j == 0 || j == i ? BigInteger.ONE
						: pascal.get(i - 1, j - 1).add(pascal.get(i - 1, j)), i, j);
				row.append(j == 0 ? "" : " ").append(pascal.get(i, j));
			}
			xml.append("row", row.toString(), "n", "" + i);
		}
		xml.appendCloseTag("pascal");
		for (int j = 0; j <= n; j++) {
			draw.add(j, pascal.get(n, j));
		}
		xml.append("draw", "" + draw.draw(new Random()), "weights", "binom(n, i)");
		xml.appendCloseTag("example");
		System.out.print(xml);
	}
}
