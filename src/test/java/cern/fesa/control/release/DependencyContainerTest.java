/*
 * Checks the order in which class designs are released. Each test writes small design files into a
 * temporary workspace and wraps them as FesaDocument objects. One test sorts DependencyContainer
 * objects directly by their natural ordering in a TreeSet, the other goes through
 * DefaultReleaseManager.sortForRelease. Both then compare the container keys in iteration order
 * with the expected release order.
 */
package cern.fesa.control.release;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The release order of the classes: a class comes after the classes it is composed of.
 */
class DependencyContainerTest {

    @TempDir
    Path workspace;

    @Test
    void aClassIsReleasedAfterTheClassItIsComposedOf() throws Exception {
        final FesaDocument alpha = design("Alpha", "<relationship><composition><class-name>Beta</class-name>"
                + "<class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>"
                + "<class-tiny-version>0</class-tiny-version></composition></relationship>");
        final FesaDocument beta = design("Beta", "");

        // The TreeSet orders by the containers' own comparison. The expected Beta before Alpha
        // holds only if a composed-of class is put first, since by name alone Alpha would come
        // first.
        final SortedSet<DependencyContainer> order = new TreeSet<>(List.of(new DependencyContainer(alpha), new DependencyContainer(beta)));

        assertEquals(List.of("Beta", "Alpha"), order.stream().map(c -> c.key).collect(Collectors.toList()));
    }

    @Test
    void anUnrelatedClassBetweenTheNamesKeepsTheReleaseOrder() throws Exception {
        final FesaDocument alpha = design("Alpha", "<relationship><composition><class-name>Gamma</class-name>"
                + "<class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>"
                + "<class-tiny-version>0</class-tiny-version></composition></relationship>");

        // Beta has no relation to the other two, yet the expected order is Beta, Gamma, Alpha.
        // Gamma must still precede Alpha even with an unrelated class between them by name.
        final SortedSet<DependencyContainer> order = new DefaultReleaseManager()
                .sortForRelease(List.of(design("Beta", ""), alpha, design("Gamma", "")));

        assertEquals(List.of("Beta", "Gamma", "Alpha"), order.stream().map(c -> c.key).collect(Collectors.toList()));
    }

    private FesaDocument design(String name, String relationship) throws Exception {
        // Each class gets its own NAME/src directory. Every design is version 1.0.0, and the
        // relationship fragment goes between the information element and the closing tag; it is
        // empty for a class that depends on nothing.
        final Path src = Files.createDirectories(workspace.resolve(name + "/src"));
        Files.writeString(src.resolve(name + ".design"), "<equipment-model><information><class-name>" + name
                + "</class-name><class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>"
                + "<class-tiny-version>0</class-tiny-version></information>" + relationship + "</equipment-model>");
        return new FesaDocument(src.resolve(name + ".design").toFile());
    }
}
