/**
 * The setting keys under which the licence checks leave their results, in check order.
 */
public final class GameFlags {
    /**
     * Each name is built from its bytes with the default charset, once, at class load.
     */
    public static final String[] keys = {
        new String(GameScreen.licenseKeyName),
        new String(GameScreen.propertyKey4),
        new String(GameScreen.propertyKey7),
        new String(GameScreen.propertyKey8)
    };
}
