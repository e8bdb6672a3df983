package velravan.alexey.knifes;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
