/*
 * Declares an empty class with no fields or methods.
 */
package in.cplus.utilities;

public class Configdb {
}
