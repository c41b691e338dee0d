package br.ixtevan.reflectiondatabase;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131820730;

        private string() {}
    }
}
