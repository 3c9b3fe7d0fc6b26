/*
 * Keeps one settings object of a given class, stored as a named YAML file under the server
 * directory's config folder in a mitraleaderboardmod subfolder. init resolves that file and either
 * loads it or, when it is missing, builds a default instance and writes it out. getConfig then
 * returns the in-memory object, while save and setConfig write it back to disk. init must run
 * first, since the file path is only set there. Read failures fall back to a default instance in
 * memory and leave the file untouched.
 */
package bravidex.mitraleaderboardmod.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class ServerConfigUtil<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger("ServerConfigUtil");

    private final Class<T> configClass;
    private final String fileName;
    /**
     * Resolved in init; it stays null until then.
     */
    private File configFile;
    private T config;
    private final Yaml yaml;

    private static final String MOD_ID = "mitraleaderboardmod";

    public ServerConfigUtil(Class<T> configClass, String fileName) {
        this.configClass = configClass;
        this.fileName = fileName;

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndent(2);

        Representer representer = new Representer(options);
        // Tagging the class as a plain map makes dumped files carry no Java class tag, so they
        // stay ordinary YAML mappings.
        representer.addClassTag(configClass, Tag.MAP);
        representer.getPropertyUtils().setSkipMissingProperties(true);

        LoaderOptions loaderOptions = new LoaderOptions();

        // The Constructor binds the document root to configClass, so load yields an instance of
        // that class filled from the file's keys.
        this.yaml = new Yaml(new Constructor(configClass, loaderOptions), representer, options);
    }

    /**
     * Inicializa la configuración, cargándola o creándola por defecto.
     */
    public void init(MinecraftServer server) {
        Path configDir = server.getServerDirectory().resolve("config").resolve(MOD_ID);

        if (!configDir.toFile().exists()) {
            configDir.toFile().mkdirs();
        }

        this.configFile = configDir.resolve(fileName).toFile();

        if (configFile.exists()) {
            this.config = load();
        } else {
            this.config = createDefault();
            // Reached only when the file is missing, so a first start writes the defaults to disk
            // where they can be edited.
            save();
        }
    }

    /**
     * Devuelve la configuración actual.
     */
    public T getConfig() {
        return this.config;
    }

    /**
     * Guarda la configuración actual.
     */
    public void save() {
        try (Writer writer = new FileWriter(configFile)) {
            yaml.dump(config, writer);
        } catch (IOException e) {
            // The error is logged and swallowed, so callers of save or setConfig get no signal
            // that the write failed.
            LOGGER.error("Error guardando configuración en {}: {}", fileName, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Carga la configuración desde archivo YAML.
     */
    private T load() {
        try (InputStream input = new FileInputStream(configFile)) {
            T loaded = yaml.load(input);
            // An empty file makes yaml.load return null, which is replaced by a default instance.
            return (loaded != null) ? loaded : createDefault();
        } catch (MarkedYAMLException e) {
            // The problem mark counts lines from zero, so one is added to match the line number an
            // editor shows.
            LOGGER.error("[Config Error] Archivo: {} | Línea: {} | Error: {}",
                    fileName, e.getProblemMark().getLine() + 1, e.getProblem());
            return createDefault();  // No sobrescribir, evitar pérdida de datos
        } catch (IOException e) {
            LOGGER.error("Error leyendo configuración {}: {}", fileName, e.getMessage());
            return createDefault();
        }
    }

    /**
     * Crea una nueva instancia de configuración usando reflexión.
     */
    private T createDefault() {
        try {
            // Needs a no-argument constructor on configClass; any reflection failure is rethrown
            // unchecked and stops init.
            return configClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("No se pudo instanciar la configuración: " + configClass.getName(), e);
        }
    }

    /**
     * Activación directa de un nuevo objeto de configuración y guardado.
     */
    public void setConfig(T newConfig) {
        this.config = newConfig;
        save();
    }
}
