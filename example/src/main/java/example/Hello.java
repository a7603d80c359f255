/*
 * Entry point that prints one fixed greeting line to standard output.
 */
package example;

public class Hello {
    public static void main(String[] args) {
        System.out.println("Hello from the hamster example");
    }
}
