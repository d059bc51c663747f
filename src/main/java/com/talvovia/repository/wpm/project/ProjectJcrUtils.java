/*
 * Static helpers map between a project's JCR node and the Project model, and find project nodes
 * and the documents that belong to projects. loadProject reads each stored field into a new
 * Project, and for start and stop times it prefers the start time of a scheduled job child node
 * over the plain property. The setters write model fields back onto the node as pending changes
 * and never save, so the caller saves or discards the session. checkModification rejects a model
 * whose last-modified instant differs from the stored one, and setModified restamps user and time.
 * getDocuments runs an XPath query for nodes whose hippo:branches value matches any of the given
 * project ids.
 */
package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;
import javax.jcr.query.Query;

import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talvovia.repository.wpm.project.ProjectJCRConstants.HIPPOSCHED_TRIGGERS_DEFAULT_HIPPOSCHED_START_TIME;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECTS_ROOT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_NODE_START_CAMPAIGN;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_NODE_STOP_CAMPAIGN;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PRIMARY_TYPE;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_BUSINESS_KEY;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_DESCRIPTION;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_EXTERNAL_ID;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_JSON_REINTEGRATION_RESULT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_JSON_UPDATE_RESULT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_LAST_MODIFICATION_DATE;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_LAST_MODIFIED_BY;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_NAME;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_START_RUNNING_AT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_STATE;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_STOP_RUNNING_AT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.STATUS_DELEGATED_MIXIN;

/**
 * Various static utility methods for operating on project nodes.
 */
public class ProjectJcrUtils {

    private static final Logger log = LoggerFactory.getLogger(ProjectJcrUtils.class);

    /**
     * Private constructor so the class cannot be instantiated; every member is static.
     */
    private ProjectJcrUtils() {}

    /**
     * Executes the branch query built by createDocumentsQuery and keeps each hit only if it is a
     * hippo:handle that has a child with its own name. Hits failing either check are logged at
     * warn and left out, so the list can be shorter than the query result. List order follows the
     * order in which the query returns the hits.
     */
    public static List<Node> getDocuments(final Set<String> projectIds, final Session session) throws RepositoryException {
        final Query documentsQuery = createDocumentsQuery(projectIds, session);

        final ArrayList<Node> documents = new ArrayList<>();
        for (final Node eachNode : new NodeIterable(documentsQuery.execute().getNodes())) {
            // The query matches any node carrying hippo:versionInfo, but only handle nodes are
            // accepted here; any other match is skipped rather than returned.
            if (!eachNode.isNodeType("hippo:handle")) {
                log.warn("Skipping node '{}' because expected '{}' mixin to only be on handle nodes",
                        eachNode.getPath(), "hippo:versionInfo");
                continue;
            }

            // The check is for a child named exactly like the handle, for example a handle "about"
            // needs a child "about"; a handle without one counts as having no variants.
            if (!eachNode.hasNode(eachNode.getName())) {
                log.warn("Skipping node '{}' because has no variants.", eachNode.getPath());
                continue;
            }
            documents.add(eachNode);
        }
        return documents;
    }

    /**
     * Resolves each identifier through the given session and keeps the node only if it is of
     * nodeType, including subtypes and mixins as isNodeType does. Any RepositoryException for an
     * id is logged at info and that id is skipped, so the method never throws for a bad id. An
     * empty collection gives an empty array, duplicate ids give the same node twice, and the array
     * keeps input order.
     */
    public static Node[] getNodes(final Collection<String> itemIds, final String nodeType, final Session systemSession) {
        final List<Node> nodes = new ArrayList<>();
        for (final String itemId : itemIds) {
            try {
                final Node node = systemSession.getNodeByIdentifier(itemId);
                if (!node.isNodeType(nodeType)) {
                    log.debug("Skipping node '{}' because not a node of type '{}'", node.getPath(), nodeType);
                    continue;
                }
                nodes.add(node);
            } catch (RepositoryException e) {
                log.info("Id '{}' is a channel (branch) id, project id or the Jcr node for id '{}' does no longer exist.", itemId, itemId);
            }
        }
        return nodes.toArray(new Node[0]);
    }

    /**
     * Fails fast with IllegalArgumentException for nodes that are not of the project type. The id
     * is the node name, not a property. Name, state, last-modified-by, last-modification-date and
     * business key are read with getProperty, so a missing one throws a RepositoryException.
     * Description, external id, the two JSON results and the plain start and stop dates may be
     * absent and then come back as null.
     */
    public static Project loadProject(final Node projectNode) throws RepositoryException, ProjectException {
        if (!projectNode.isNodeType(PROJECT_PRIMARY_TYPE)) {
            throw new IllegalArgumentException(String.format("Expected node of type '%s' but was '%s'",
                    PROJECT_PRIMARY_TYPE, projectNode.getPrimaryNodeType().getName()));
        }

        final Project project = new Project();
        project.setId(projectNode.getName());
        project.setName(getName(projectNode));

        // ProjectState.valueOf needs the exact constant name, which matches how setProperties
        // writes it with name(). Any other stored string is turned into a ProjectException with
        // PROJECT_INVALID_STATE instead of the raw IllegalArgumentException.
        final String state = getState(projectNode);
        try {
            project.setState(ProjectState.valueOf(state));
        } catch (IllegalArgumentException e) {
            final String msg = String.format("Project '%s' has illegal state '%s'", projectNode.getName(), state);
            throw new ProjectException(projectNode.getName(), ErrorCode.PROJECT_INVALID_STATE, msg);
        }

        project.setDescription(getDescription(projectNode));
        project.setExternalId(getExternalId(projectNode));
        project.setLastModifiedBy(getLastModifiedBy(projectNode));
        project.setLastModifiedAt(getLastModificationDate(projectNode));
        project.setBusinessKey(getBusinessKey(projectNode));
        project.setJsonReintegrationResult(getReintegrationResultString(projectNode));
        project.setJsonUpdateResult(getUpdateResultString(projectNode));
        // A start time on the start-campaign job node takes precedence. If that node exists with a
        // start time, the start-running-at property is ignored even when set. If neither is
        // present, the project's start is null.
        final Calendar scheduledStartRunningFrom = getScheduledStartRunningFrom(projectNode);
        project.setStartRunningFrom(scheduledStartRunningFrom != null ? scheduledStartRunningFrom : getStartRunningFrom(projectNode));
        // Same rule as for the start: the stop-campaign job's start time wins, then the
        // stop-running-at property, otherwise null.
        final Calendar scheduledStopRunningAfter = getScheduledStopRunningAfter(projectNode);
        project.setStopRunningAfter(scheduledStopRunningAfter != null ? scheduledStopRunningAfter : getStopRunningAfter(projectNode));

        return project;
    }

    /**
     * Required property; a node without it makes getProperty throw PathNotFoundException.
     * checkModification and loadProject both depend on it.
     */
    public static Calendar getLastModificationDate(Node projectNode) throws RepositoryException {
        return projectNode.getProperty(PROJECT_PROPERTY_LAST_MODIFICATION_DATE).getDate();
    }

    public static String getLastModifiedBy(final Node projectNode) throws RepositoryException {
        return projectNode.getProperty(PROJECT_PROPERTY_LAST_MODIFIED_BY).getString();
    }

    /**
     * Optional property: returns null when the node has no external id, which
     * setOrDeleteExternalId relies on to detect a first assignment.
     */
    public static String getExternalId(final Node projectNode) throws RepositoryException {
        if (projectNode.hasProperty(PROJECT_PROPERTY_EXTERNAL_ID)) {
            return projectNode.getProperty(PROJECT_PROPERTY_EXTERNAL_ID).getString();
        }
        return null;
    }

    public static String getName (final Node projectNode) throws RepositoryException {
        return projectNode.getProperty(PROJECT_PROPERTY_NAME).getString();
    }

    public static String getState (final Node projectNode) throws RepositoryException {
        return projectNode.getProperty(PROJECT_PROPERTY_STATE).getString();
    }

    /**
     * Read through JcrUtils with null as the fallback value, unlike getName and getState, which
     * read with getProperty directly.
     */
    public static String getDescription (final Node projectNode) throws RepositoryException {
        return JcrUtils.getStringProperty(projectNode, PROJECT_PROPERTY_DESCRIPTION, null);
    }

    public static String getBusinessKey (final Node projectNode) throws RepositoryException {
        return projectNode.getProperty(PROJECT_PROPERTY_BUSINESS_KEY).getString();
    }

    public static String getReintegrationResultString(final Node projectNode) throws RepositoryException {
        return JcrUtils.getStringProperty(projectNode, PROJECT_PROPERTY_JSON_REINTEGRATION_RESULT, null);
    }

    public static String getUpdateResultString(final Node projectNode) throws RepositoryException {
        return JcrUtils.getStringProperty(projectNode, PROJECT_PROPERTY_JSON_UPDATE_RESULT, null);
    }

    /**
     * Plain date property with null as the fallback; loadProject uses it only when no
     * start-campaign job time exists.
     */
    public static Calendar getStartRunningFrom (final Node projectNode) throws RepositoryException {
        return JcrUtils.getDateProperty(projectNode, PROJECT_PROPERTY_START_RUNNING_AT, null);

    }

    /**
     * Looks up the optional start-campaign child node and reads its trigger start time; a missing
     * child yields null.
     */
    public static Calendar getScheduledStartRunningFrom (final Node projectNode) throws RepositoryException {
        final Node startCampaignNode = JcrUtils.getNodeIfExists(projectNode, PROJECT_NODE_START_CAMPAIGN);
        return getScheduleTimestamp(startCampaignNode);
    }

    /**
     * Plain date property with null as the fallback; loadProject uses it only when no
     * stop-campaign job time exists.
     */
    public static Calendar getStopRunningAfter (final Node projectNode) throws RepositoryException {
        return JcrUtils.getDateProperty(projectNode, PROJECT_PROPERTY_STOP_RUNNING_AT, null);
    }

    public static Calendar getScheduledStopRunningAfter (final Node projectNode) throws RepositoryException {
        final Node stopCampaignNode = JcrUtils.getNodeIfExists(projectNode, PROJECT_NODE_STOP_CAMPAIGN);
        return getScheduleTimestamp(stopCampaignNode);
    }

    /**
     * Accepts null so the result of getNodeIfExists can be passed straight in; a missing node or a
     * missing start-time property both give null.
     */
    private static Calendar getScheduleTimestamp (final Node jobNode) throws RepositoryException {
        if (jobNode != null) {
            return JcrUtils.getDateProperty(jobNode, HIPPOSCHED_TRIGGERS_DEFAULT_HIPPOSCHED_START_TIME, null);
        }
        return null;
    }

    /**
     *
     * @param project the project model
     * @param projectNode the project JCR node
     * @return the project id
     * @throws RepositoryException
     */
    public static String setProperties (final Project project, final Node projectNode) throws RepositoryException {
        // The state is stored as the enum constant name so loadProject can map it back with
        // valueOf. A model with a null state throws here before anything is written. Name and
        // description are left untouched; setDescriptiveProperties writes those.
        setState(project.getState().name(), projectNode);
        setOrDeleteExternalId(project.getExternalId(), projectNode);
        // A null JSON result is passed to setProperty, which in JCR removes the property instead
        // of storing an empty value.
        setReintegrationResultString(project.getJsonReintegrationResult(), projectNode);
        setUpdateResultString(project.getJsonUpdateResult(), projectNode);
        return project.getId();
    }

    /**
     * Writes only name and description. A null description keeps the stored one because
     * setDescription skips it, while a null name is passed to setProperty and so removes the name
     * property.
     */
    public static String setDescriptiveProperties (final Project project, final Node projectNode) throws RepositoryException {
        setName(project.getName(), projectNode);
        setDescription(project.getDescription(), projectNode);
        return project.getId();
    }

    /**
     * Compares instants in milliseconds, so the same moment held in Calendars of different time
     * zones counts as equal. For example, 12:00 UTC and 13:00 in a UTC+1 zone pass. Any
     * difference, even one millisecond, throws WpmIllegalStateException with PROJECT_CHANGED. A
     * model without a last-modified value causes a NullPointerException.
     */
    public static void checkModification(Project project, Node projectNode) throws RepositoryException, WpmIllegalStateException {
        final Calendar lastPersistedModificationDate = getLastModificationDate(projectNode);
        final Calendar lastModificationDate = project.getLastModifiedAt();
        if (lastPersistedModificationDate.getTimeInMillis() != lastModificationDate.getTimeInMillis()) {
            final String message = String.format("The project has been modified since it was received, please " +
                    "update your version (project.id=%s).", project.getId());
            throw new WpmIllegalStateException(message, ErrorCode.PROJECT_CHANGED);
        }
    }

    /**
     * Records who changed the project and the current time as the new last-modification date; the
     * next checkModification must be given this new value.
     */
    public static void setModified (final String userId, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(PROJECT_PROPERTY_LAST_MODIFIED_BY, userId);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        projectNode.setProperty(PROJECT_PROPERTY_LAST_MODIFICATION_DATE, cal);
    }

    /**
     * A non-null id first makes sure the delegated mixin is present before the id property is set.
     * A null id removes both property and mixin, but only when the mixin is there, so repeated
     * null calls do nothing. When the mixin is present the id property is expected to exist,
     * because getProperty throws otherwise.
     */
    public static void setOrDeleteExternalId(final String externalId, final Node projectNode) throws RepositoryException {
        if (externalId != null) {
            if (!hasDelegatedMixin(projectNode)) {
                projectNode.addMixin(STATUS_DELEGATED_MIXIN);
            }
            // With no stored id the current value falls back to the new one, so a first assignment
            // is not logged as a change. For example, stored "A" and new "B" logs A to B, while no
            // stored id and new "B" logs nothing.
            final String currentExternalId = Optional.ofNullable(getExternalId(projectNode)).orElse(externalId);
            if (!externalId.equals(currentExternalId)) {
                log.info("external id of project '{}' changed from '{}' to '{}'",
                        projectNode.getName(), currentExternalId, externalId);
            }
            projectNode.setProperty(PROJECT_PROPERTY_EXTERNAL_ID, externalId);
        } else {
            if (hasDelegatedMixin(projectNode)) {
                projectNode.getProperty(PROJECT_PROPERTY_EXTERNAL_ID).remove();
                projectNode.removeMixin(STATUS_DELEGATED_MIXIN);
            }
        }
    }

    /**
     * Looks only at mixins assigned directly to the node and compares names exactly. A mixin
     * inherited through a node type's supertypes is not found here, although isNodeType would
     * report it.
     */
    public static boolean hasDelegatedMixin(Node projectNode) throws RepositoryException {
        for (final NodeType eachMixin : projectNode.getMixinNodeTypes()) {
            if (eachMixin.getName().equals(STATUS_DELEGATED_MIXIN)) {
                return true;
            }
        }
        return false;
    }

    public static void setName (final String projectName, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(PROJECT_PROPERTY_NAME, projectName);
    }

    public static void setState (final String state, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(PROJECT_PROPERTY_STATE, state);
    }

    public static void setReintegrationResultString (final String reintegrationResult, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(PROJECT_PROPERTY_JSON_REINTEGRATION_RESULT, reintegrationResult);
    }

    public static void setUpdateResultString (final String updateResult, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(PROJECT_PROPERTY_JSON_UPDATE_RESULT, updateResult);
    }

    /**
     * Null is skipped, so the stored description survives. An empty string is written as is.
     */
    public static void setDescription (final String description, final Node projectNode) throws RepositoryException {
        if (description != null) {
            projectNode.setProperty(PROJECT_PROPERTY_DESCRIPTION, description);
        }
    }

    public static void setBusinessKey (final String businessKey, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(PROJECT_PROPERTY_BUSINESS_KEY, businessKey);
    }

    /**
     * Resolves the id as a child path of the projects root; an unknown id throws
     * PathNotFoundException.
     */
    public static Node getProjectNode(final String projectId, final Session session) throws RepositoryException {
        return getProjectsRoot(session).getNode(projectId);
    }

    /**
     * Returns every child of the projects root without the type filter that
     * ProjectServiceImpl.loadModel applies.
     */
    public static Iterable<Node> getProjectNodes(final Session session) throws RepositoryException {
        return new NodeIterable(getProjectsRoot(session).getNodes());
    }

    public static Node getProjectsRoot(final Session session) throws RepositoryException {
        return session.getNode(PROJECTS_ROOT);
    }

    private static Query createDocumentsQuery(final Set<String> projectIds, final Session session) throws RepositoryException {
        final String matchMixin = String.format("//element(*,%s)", "hippo:versionInfo");
        // single quotes in ids are doubled so they stay inside the XPath string literal
        final String matchProps = projectIds.stream()
                .map(id -> String.format("@%s = '%s'", "hippo:branches", id.replace("'", "''")))
                .collect(Collectors.joining(" or ", "[", "]"));
        final String statement = matchMixin + matchProps;
        return session.getWorkspace().getQueryManager().createQuery(statement, "xpath");
    }

}
