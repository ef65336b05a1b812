package com.pelrizo.reydereyes;

/**
 * Constantes del build. SERVIDOR, UPDATE_URL y NUEVA_URL leen la propiedad del mismo nombre,
 * para apuntarlas a este aparato; sin ella quedan las de siempre.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.pelrizo.reydereyes";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean DEBUG = false;
  public static final String SERVIDOR = System.getProperty("SERVIDOR", "https://servidor.example/zonagamers/api/centinela/ajedrez");
  public static final String UPDATE_URL = System.getProperty("UPDATE_URL", "https://servidor.example/zonagamers/apk/ajedrez.json");
  public static final String NUEVA_URL = System.getProperty("NUEVA_URL", "https://servidor.example/zonagamers/apk/ReyDeReyes.apk");
  public static final boolean PUENTE = false;
}
