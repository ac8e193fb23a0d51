/*
 * Tests the JenkinsInstall Maven mojo against a temporary workspace. Each test writes fixture
 * files, builds a mojo whose fields are set by reflection, runs execute, and checks what ends up
 * under target. The three tests cover the publish folder layout, a configured warName taking
 * precedence over war.name together with a rerun clearing old content, and the failure cases.
 */
package com.ralvalor.mojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JenkinsInstallTest {

    /**
     * JUnit gives each test a fresh directory here, used as the project root that every fixture
     * path and target() are resolved against.
     */
    @TempDir
    File workspace;

    private File target() {
        return new File(workspace, "target");
    }

    private void write(String path, String content) throws Exception {
        // Commons IO creates any missing parent directories, so nested fixture paths need no
        // mkdirs.
        FileUtils.writeStringToFile(new File(workspace, path), content, StandardCharsets.UTF_8);
    }

    /** Sets the fields as Maven does, with the pom property war.name when warNameProperty is given. */
    private JenkinsInstall mojo(String warNameProperty, String warName, String projectName) throws Exception {
        // A new project has no war.name property unless one is passed in.
        MavenProject project = new MavenProject();
        if (warNameProperty != null) {
            project.getProperties().setProperty("war.name", warNameProperty);
        }
        JenkinsInstall mojo = new JenkinsInstall();
        set(mojo, "project", project);
        set(mojo, "projectVersion", "1.0");
        set(mojo, "buildNumber", "12");
        set(mojo, "warName", warName);
        set(mojo, "projectName", projectName);
        set(mojo, "targetDirectory", target());
        return mojo;
    }

    /**
     * getDeclaredField finds only fields declared on JenkinsInstall itself, and setAccessible lets
     * private fields be written. A renamed field makes the test error with NoSuchFieldException.
     */
    private static void set(JenkinsInstall mojo, String name, Object value) throws Exception {
        Field field = JenkinsInstall.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    @Test
    void laysOutThePublishFolder() throws Exception {
        write("doc/guide.txt", "guide");
        write("doc/upgrade.txt", "run sql/init.sql");
        write("doc/sql/v2.sql", "alter table t add c int;");
        write("sql/init.sql", "create table t (id int);");
        write("src/main/java/App.java", "class App {}");
        write(".hidden", "secret");
        write("shop.iml", "<module/>");
        write("target/shop.war", "war");
        write("target/shop.war.MD5", "abc  shop.war");

        // war.name is shop, no warName is configured, and the project name carries a trailing 2.1.
        mojo("shop", null, "shop-web-2.1").execute();

        // Expected name: war name shop, v plus version 1.0, build number 12, the 2.1 taken from
        // the project name, then _beta.
        File main = new File(target(), "shop_v1.0_12_2.1_beta");
        assertEquals("war", FileUtils.readFileToString(new File(main, "release/shop.war"), StandardCharsets.UTF_8));
        assertTrue(new File(main, "release/shop.war.MD5").isFile());
        assertTrue(new File(main, "doc/guide.txt").isFile());
        // upgrade.txt is expected at the folder root, not under doc.
        assertTrue(new File(main, "upgrade.txt").isFile());
        assertTrue(new File(main, "sql/init.sql").isFile());
        // The source copy is named after projectName. The checks below expect target, dot files
        // and .iml files to be left out.
        File src = new File(main, "src/shop-web-2.1");
        assertTrue(new File(src, "src/main/java/App.java").isFile());
        assertTrue(new File(src, "doc/guide.txt").isFile());
        assertFalse(new File(src, "target").exists());
        assertFalse(new File(src, ".hidden").exists());
        assertFalse(new File(src, "shop.iml").exists());
    }

    @Test
    void configuredWarNameWinsAndARerunEmptiesTheFolder() throws Exception {
        write("target/app.war", "war");
        write("target/app.war.MD5", "abc  app.war");

        // Both warName app and war.name shop are set, and app is expected. With no projectName the
        // name has no version part and src is named after the war.
        mojo("shop", "app", null).execute();
        File main = new File(target(), "app_v1.0_12_beta");
        assertTrue(new File(main, "release/app.war").isFile());
        assertTrue(new File(main, "src/app").isDirectory());

        File stale = new File(main, "stale.txt");
        FileUtils.writeStringToFile(stale, "old", StandardCharsets.UTF_8);
        // The folder name stays app_v1.0_12_beta, so the same main directory is checked. Only
        // src/shop should remain in it.
        mojo("shop", "app", "shop").execute();
        assertFalse(stale.exists());
        assertTrue(new File(main, "src/shop").isDirectory());
        assertFalse(new File(main, "src/app").exists());
    }

    @Test
    void failsWithoutWarNameTargetOrWar() throws Exception {
        // target exists but is empty, so the missing name is what fails first.
        target().mkdir();
        MojoExecutionException noName = assertThrows(MojoExecutionException.class, () -> mojo(null, null, null).execute());
        assertEquals("didn't get the warName", noName.getMessage());

        // no war in the target folder
        assertThrows(MojoExecutionException.class, () -> mojo("shop", null, null).execute());

        // no target folder
        FileUtils.deleteDirectory(target());
        // Without a target directory the run fails even though war.name is set.
        assertThrows(MojoExecutionException.class, () -> mojo("shop", null, null).execute());
    }
}
