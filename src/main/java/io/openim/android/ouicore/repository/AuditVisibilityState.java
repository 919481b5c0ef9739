/*
 * Tracks the last confirmed reviewer, token, endpoint and permission for audit visibility. A
 * generation counter advances whenever any of them changes, so work started under an older
 * generation can be rejected. lastAccessBoundary marks the latest generation where access itself
 * changed, so callers can tell a pure switch between business chat endpoints from a real access
 * change. Every method is synchronized on the instance.
 */
package io.openim.android.ouicore.repository;

import io.openim.android.ouicore.net.EndpointPolicy;

import java.util.Objects;

public final class AuditVisibilityState {
    private String reviewer = "";
    private String token = "";
    private String endpoint = "";
    private boolean allowed;
    private boolean superAdmin;
    private boolean initialized;
    private long generation;
    /**
     * Generations after this one, up to the current generation, differ only by business-route
     * endpoint switches.
     */
    private long lastAccessBoundary;
    private long confirmations;

    public synchronized boolean update(String nextReviewer, String nextToken, String nextEndpoint,
                                       boolean nextAllowed, boolean nextSuperAdmin) {
        // Counts every call, including calls that change nothing.
        confirmations += 1;
        String nextReviewerValue = text(nextReviewer);
        String nextTokenValue = text(nextToken);
        String nextEndpointValue = text(nextEndpoint);
        // Access needs non-empty reviewer, token and endpoint plus the server flag; a null input
        // counts as empty.
        boolean accessAllowed = !nextReviewerValue.isEmpty() && !nextTokenValue.isEmpty()
                && !nextEndpointValue.isEmpty() && nextAllowed;
        // Super-admin is recorded only while access is allowed, so canSeeOtherMarks never holds
        // without access.
        boolean authoritativeSuperAdmin = accessAllowed && nextSuperAdmin;
        boolean accessEquivalent = initialized
                && Objects.equals(reviewer, nextReviewerValue)
                && Objects.equals(token, nextTokenValue)
                && allowed == accessAllowed
                && superAdmin == authoritativeSuperAdmin;
        // The first call always counts as a change because initialized is false, so generation
        // becomes 1 and the boundary moves with it.
        boolean changed = !accessEquivalent || !Objects.equals(endpoint, nextEndpointValue);
        if (changed) {
            generation++;
            // Only a switch between business chat routes keeps the previous access boundary
            if (!accessEquivalent || !allowed
                    || !EndpointPolicy.isBusinessChatBase(endpoint)
                    || !EndpointPolicy.isBusinessChatBase(nextEndpointValue)) {
                lastAccessBoundary = generation;
            }
        }
        initialized = true;
        reviewer = nextReviewerValue;
        token = nextTokenValue;
        endpoint = nextEndpointValue;
        allowed = accessAllowed;
        superAdmin = authoritativeSuperAdmin;
        return changed;
    }

    public synchronized long invalidate() {
        // A forced invalidation also becomes a boundary, so every operation started earlier fails
        // both onlyBusinessRouteChangedSince and accepts.
        generation++;
        return lastAccessBoundary = generation;
    }

    /**
     * Example: boundary 2 and generation 3, then a switch between two business endpoints makes
     * generation 4 while the boundary stays 2. An operation started at 3 returns true, one started
     * at 4 returns false, and one started at 1 returns false.
     */
    public synchronized boolean onlyBusinessRouteChangedSince(long startedGeneration) {
        return allowed && startedGeneration >= lastAccessBoundary
                && startedGeneration < generation;
    }

    public synchronized boolean confirmedFor(String expectedReviewer, String expectedToken,
                                             String expectedEndpoint) {
        return allowed && reviewer.equals(expectedReviewer) && token.equals(expectedToken)
                && endpoint.equals(expectedEndpoint);
    }

    public synchronized long confirmationCount() { return confirmations; }

    public synchronized long generation() { return generation; }

    /**
     * Exact match only, so even a business-route switch rejects operations started before it.
     */
    public synchronized boolean accepts(long operationGeneration) {
        return allowed && operationGeneration == generation;
    }

    public synchronized boolean canSeeOtherMarks() { return allowed && superAdmin; }

    public synchronized boolean isAuditEnabled() { return allowed; }

    private static String text(String value) { return value == null ? "" : value; }
}
