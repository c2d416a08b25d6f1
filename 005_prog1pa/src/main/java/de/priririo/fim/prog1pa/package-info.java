/**
 * Makes JSpecify treat types in this package as non-null unless annotated nullable.
 */
@NullMarked
package de.priririo.fim.prog1pa;

import org.jspecify.annotations.NullMarked;
