/*
 * Holds MongoDB connection settings, defaulting to a local host on port 27017 with empty
 * credentials.
 */
package bravidex.mitraleaderboardmod.config;

/**
 * Configuración de conexión a MongoDB.
 */
public class MongoConfig {

    public String host = "127.0.0.1";
    public int port = 27017;

    public String user = "";
    public String password = "";

    public String database = "";
}
