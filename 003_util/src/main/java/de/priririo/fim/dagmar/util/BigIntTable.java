package de.priririo.fim.dagmar.util;

import java.math.BigInteger;

/**
 * A multi-dimensional table for a fixed number of {@link BigInteger}
 * values.
 */
public class BigIntTable extends Table<BigInteger> {
	/**
	 * Create a new big integer table with the given sizes for each dimension.
	 *
	 * @param sizes An array of sizes for each dimension. This array must not be
	 *     <code>null</code>.
	 */
	public BigIntTable(int... sizes) {
		// Table cannot allocate a generic T[] itself, so this factory supplies the concrete
		// BigInteger arrays.
		super(new ArrayFactory<BigInteger>() {
			@Override
			public BigInteger[] create(int size) {
				return new BigInteger[size];
			}
		}, sizes);
	}
}
