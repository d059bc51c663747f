/*
 * Stand-in for the host repository that loads the module: an in-memory Jackrabbit repository with
 * the host's node types and services, running ProjectServiceModule as a daemon module. Its main
 * imports the document-view XML files given as arguments, prints the projects that the module
 * serves, and stops.
 */
package org.talvovia.repository;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectService;
import com.talvovia.repository.wpm.project.ProjectServiceModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.eventbus.HippoEventBus;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.repository.scheduling.RepositoryScheduler;

public class HostRepository implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(HostRepository.class);

    private final Path home;
    private final RepositoryImpl repository;
    private final Session session;
    private final Session schedulerSession;
    private final HippoEventBus eventBus;
    private final LockManager lockManager = new LockManager();
    private final RepositoryScheduler scheduler;
    private final ProjectServiceModule module = new ProjectServiceModule();

    /**
     * Boots the repository, imports the XML files below the root, adds the module's content where
     * they left it out, registers the host's services and starts the module.
     */
    public HostRepository(final HippoEventBus eventBus, final String... xmlFiles) throws Exception {
        home = Files.createTempDirectory("host-repository");
        try (InputStream config = HostRepository.class.getResourceAsStream("/repository.xml")) {
            repository = RepositoryImpl.create(RepositoryConfig.create(config, home.toString()));
        }
        session = login();
        registerNodeTypes("/hippo.cnd");
        registerNodeTypes("/hippowpm.cnd");
        for (final String xmlFile : xmlFiles) {
            try (InputStream xml = Files.newInputStream(Path.of(xmlFile))) {
                // If a file reuses a node identifier that is already in the repository, the import
                // throws, and so does the constructor.
                session.importXML("/", xml, ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
            }
        }
        if (!session.nodeExists("/hippowpm:hippowpm")) {
            try (InputStream xml = HostRepository.class.getResourceAsStream("/hippowpm.xml")) {
                session.importXML("/", xml, ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
            }
        }
        session.save();

        this.eventBus = eventBus;
        // The scheduler gets a session of its own, so its synchronized work and saves stay apart
        // from the session the module is given.
        schedulerSession = login();
        scheduler = new RepositoryScheduler(schedulerSession);
        HippoServiceRegistry.register(eventBus, HippoEventBus.class);
        HippoServiceRegistry.register(lockManager, LockManager.class);
        HippoServiceRegistry.register(scheduler, RepositoryScheduler.class);
        // The module starts last, when the event bus, lock manager and scheduler are already in
        // the registry.
        module.initialize(session);
    }

    public Session login() throws RepositoryException {
        return repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
    }

    private void registerNodeTypes(final String cnd) throws Exception {
        try (Reader reader = new InputStreamReader(HostRepository.class.getResourceAsStream(cnd), StandardCharsets.UTF_8)) {
            CndImporter.registerNodeTypes(reader, session);
        }
    }

    @Override
    public void close() throws IOException {
        // The module shuts down first, while its services are still registered and both sessions
        // are still logged in.
        module.shutdown();
        HippoServiceRegistry.unregister(scheduler, RepositoryScheduler.class);
        HippoServiceRegistry.unregister(lockManager, LockManager.class);
        HippoServiceRegistry.unregister(eventBus, HippoEventBus.class);
        schedulerSession.logout();
        session.logout();
        repository.shutdown();
        FileUtils.deleteDirectory(home.toFile());
    }

    public static void main(final String[] args) throws Exception {
        try (HostRepository host = new HostRepository(event -> log.info("Event posted: {}", event), args)) {
            for (final Project project : HippoServiceRegistry.getService(ProjectService.class).getProjects().values()) {
                System.out.println(project.getId() + "\t" + project.getName() + "\t" + project.getState());
            }
        }
    }
}
