package com.pelrizo.reydereyes;

/**
 * Identificadores de recursos de la app.
 */
public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230721;
        public static int ic_frente = 2131230720;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_fondo = 2130968583;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131492864;
    }
}
