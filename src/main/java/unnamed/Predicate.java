/*
 * Declares a single yes-or-no test on an untyped object.
 */
package unnamed;

public interface Predicate {

    boolean test(Object obj);

}
