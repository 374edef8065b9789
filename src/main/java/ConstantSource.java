/**
 * Exposes one integer constant whose value comes from a static method call when the interface is
 * initialized.
 */
interface ConstantSource {
    int ONE = computeOne();

    static int computeOne() {
        return 1;
    }
}
