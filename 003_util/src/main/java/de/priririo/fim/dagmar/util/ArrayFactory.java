package de.priririo.fim.dagmar.util;

/**
 * Interface used for {@link Table} in order to create arrays of a generic
 * type.
 *
 * @param <T> The component type of the array.
 *
 * @see Table
 */
public interface ArrayFactory<T> {
	/**
	 * Create an array of the component type <code>T</code> with the given size.
	 *
	 * @param size The size of the array.
	 * @return An array of <code>T T[size]</code>
	 */
	public T[] create(int size);
}
