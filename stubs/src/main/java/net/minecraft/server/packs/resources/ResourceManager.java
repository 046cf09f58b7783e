// Stand-in for Minecraft's resource manager over the host's resource pack folders, each laid out as
// assets/<namespace>/<path>; a later pack wins over an earlier one.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final List<Path> packs = new CopyOnWriteArrayList<>();

    public void addPack(Path folder) {
        packs.add(folder);
    }

    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).resolve("assets").resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(file));
        }
        return Optional.empty();
    }

    /** Every file under the folder path of any namespace that the filter takes; names the game rejects are skipped. */
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Path pack : packs) {
            Path assets = pack.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> files = Files.walk(assets)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String[] name = assets.relativize(file).toString().replace(File.separatorChar, '/').split("/", 2);
                    if (name.length < 2 || !name[1].startsWith(path + "/")) continue;
                    try {
                        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(name[0], name[1]);
                        if (filter.test(location)) found.put(location, new Resource(file));
                    } catch (IllegalArgumentException e) {
                        // The game skips a file whose name it rejects.
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
