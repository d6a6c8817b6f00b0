/*
 * An empty public class with no fields or methods.
 */
package GarraRia;

public class Blank {
}
