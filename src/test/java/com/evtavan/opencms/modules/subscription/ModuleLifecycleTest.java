/*
 * Checks the module's install, uninstall and repair against the running host. The tests cover what
 * installing creates and reads from the manifest, that uninstall drops the tables and repair
 * recreates and empties them, that a manifest without createdb creates no tables, and that an SQL
 * override file replaces only the command it names. Each test starts through HostSupport.start.
 * The after-each hook reinstalls from the scratch VFS with no config folder, so settings changed
 * by one test do not carry into the next.
 */
package com.evtavan.opencms.modules.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evtavan.opencms.modules.subscription.om.Category;
import com.evtavan.opencms.modules.subscription.om.NamedEntry;

import host.Start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;
import org.opencms.module.A_CmsModuleAction;

class ModuleLifecycleTest {

    private CmsObject cms;

    @BeforeEach
    void setUp() throws Exception {
        cms = HostSupport.start();
    }

    @AfterEach
    void reinstall() throws Exception {
        // Both properties are restored before reinstalling, because
        // updateWithoutCreatedbCreatesNothing and sqlOverrideReplacesOnlyItsCommand point them
        // elsewhere; clearing config.folder drops the SQL override.
        System.setProperty("vfs.folder", HostSupport.VFS.toString());
        System.clearProperty("config.folder");
        Start.installModule();
    }

    /**
     * Counts tables in the current schema whose names start with SUBSCRIPTION_. The backslash
     * escapes the underscore, which LIKE would otherwise treat as any single character. Six is the
     * count a full install is expected to create.
     */
    private static int tables() throws Exception {
        try (Connection cn = ModuleHome.acquireDbConnection();
                ResultSet rs = cn.createStatement().executeQuery(
                    "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME LIKE 'SUBSCRIPTION\\_%'")) {
            // COUNT(*) always yields exactly one row, so the result of next is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    private static List<String> names(List<?> entries) {
        // Sorted so the assertions do not depend on the order findAll returns.
        return entries.stream().map(e -> ((NamedEntry)e).getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void installCreatesTablesAndReadsTheManifest() throws Exception {
        A_CmsModuleAction action = Start.installModule();
        assertEquals(ModuleHome.class, action.getClass());
        assertEquals(6, tables());
        // The database type is also the key prefix that the override file in
        // sqlOverrideReplacesOnlyItsCommand must use.
        assertEquals("mariadb", ModuleHome.getDbType());
        assertEquals("newsletter@localhost.localdomain", ModuleHome.getSubscriptionEmail());
        assertEquals("Confirm your subscription", ModuleHome.getSubscribeSbj());
    }

    @Test
    void uninstallDropsAndRepairRecreatesEmpty() throws Exception {
        Category.add(cms, "news", "");
        ModuleHome home = ModuleHome.getInstance();
        // Uninstall drops the tables even though one of them holds a category.
        home.moduleUninstall(OpenCms.getModuleManager().getModule(Start.MODULE_NAME));
        assertEquals(0, tables());
        home.repairDatabase();
        assertEquals(6, tables());
        Category.add(cms, "news", "");
        // Repairing tables that already exist empties them instead of failing, so the category
        // added just before is gone.
        home.repairDatabase();
        assertEquals(0, Category.findAll(cms).size());
    }

    @Test
    void updateWithoutCreatedbCreatesNothing() throws Exception {
        // Passing a null module is accepted here. Dropping the tables first means a later count of
        // zero shows that install created none.
        ModuleHome.getInstance().moduleUninstall(null);
        Path vfs = Files.createDirectories(Paths.get("target/test-vfs-nodb"));
        String manifest = new String(Files.readAllBytes(HostSupport.VFS.resolve("manifest.xml")), StandardCharsets.UTF_8);
        // Removing the createdb param is the only change made to the copied manifest.
        Files.write(vfs.resolve("manifest.xml"), manifest.replace("<param name=\"createdb\">true</param>", "").getBytes(StandardCharsets.UTF_8));
        System.setProperty("vfs.folder", vfs.toString());
        Start.installModule();
        assertEquals(0, tables());
    }

    @Test
    void sqlOverrideReplacesOnlyItsCommand() throws Exception {
        Category.add(cms, "alpha", "");
        Category.add(cms, "beta", "");
        Path config = Files.createDirectories(Paths.get("target/test-config"));
        // Keys have the form <dbType>.<entity>.<command>. This one narrows CATEGORY find-all to
        // names starting with a, while lookup by name keeps its default command, as the following
        // assertion on beta shows.
        Files.write(config.resolve("subscription-sql.properties"),
            "mariadb.CATEGORY.SQL_FIND_ALL=SELECT ID,NAME,DESCRIPTION FROM SUBSCRIPTION_CATEGORY WHERE NAME LIKE 'a%'\n".getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("config.folder", config.toString());
        Start.installModule();
        assertEquals(List.of("alpha"), names(Category.findAll(cms)));
        assertEquals("beta", Category.get(cms, "beta").getName());

        // With a config folder that does not exist, install falls back to the built-in commands,
        // so both categories are listed again.
        System.setProperty("config.folder", "target/no-such-config");
        Start.installModule();
        assertEquals(List.of("alpha", "beta"), names(Category.findAll(cms)));
    }
}
