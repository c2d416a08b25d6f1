package de.priririo.fim.dagmar.util;

/**
 * A multi-dimensional table for a fixed number of values, one for each cell
 * of the index space given by the sizes of the dimensions.
 *
 * @param <T> The type of the values.
 */
public class Table<T> {
	private final int[] sizes;
	private final T[] values;

	/**
	 * Create a new table with the given sizes for each dimension.
	 *
	 * @param factory The factory that creates the array holding all cells.
	 * @param sizes An array of sizes for each dimension. This array must not be
	 *     <code>null</code>.
	 */
	public Table(ArrayFactory<T> factory, int... sizes) {
		this.sizes = sizes.clone();
		int size = 1;
		for (int s : sizes) {
			size *= s;
		}
		values = factory.create(size);
	}

	private int index(int[] indices) {
		int index = 0;
		for (int i = 0; i < sizes.length; i++) {
			if (indices[i] < 0 || indices[i] >= sizes[i]) {
				throw new IndexOutOfBoundsException(indices[i]);
			}
			index = index * sizes[i] + indices[i];
		}
		return index;
	}

	/**
	 * Return the value of a cell.
	 *
	 * @param indices The index of the cell in each dimension.
	 * @return The value of the cell, <code>null</code> if it was never set.
	 */
	public T get(int... indices) {
		return values[index(indices)];
	}

	/**
	 * Set the value of a cell.
	 *
	 * @param value The new value of the cell.
	 * @param indices The index of the cell in each dimension.
	 */
	public void set(T value, int... indices) {
		values[index(indices)] = value;
	}
}
