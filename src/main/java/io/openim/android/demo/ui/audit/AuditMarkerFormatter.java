/*
 * Builds Chinese status labels that say which customer-service reviewers have marked a user or a
 * conversation. Every public entry point reduces a list of audit markers to one reviewer-name
 * string through reviewerNames and then appends a fixed suffix. Markers with a blank actor ID
 * count together as one unnamed reviewer. Names are deduplicated by trimmed actor ID, the current
 * reviewer shows as "我", and nicknames shared by several reviewers get the actor ID appended. All
 * methods are static and keep no state; null lists, null markers and null strings are read as
 * empty.
 */
package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AuditMarkerFormatter {
    private AuditMarkerFormatter() {
    }

    /**
     * Produces up to two lines joined by a newline, one for each marked profile. When both
     * profiles share a non-empty user ID, only the first profile is rendered. A null or unmarked
     * profile adds no line, so the result can be the empty string.
     */
    static String markedUsersLabel(CustomerServiceRepository.AuditProfile firstUser,
                                   CustomerServiceRepository.AuditProfile secondUser,
                                   String myUserID) {
        List<String> lines = new ArrayList<>();
        boolean sameTarget = firstUser != null && secondUser != null
                && !value(firstUser.userID).isEmpty() && firstUser.userID.equals(secondUser.userID);
        // The ID suffix is used only when two different marked profiles resolve to the same
        // display name. For example, two profiles both named "小王" with IDs u1 and u2 render as
        // "…已标记用户小王（u1）" and "…已标记用户小王（u2）".
        boolean duplicatedNickname = !sameTarget && firstUser != null && secondUser != null
                && firstUser.marked && secondUser.marked && targetName(firstUser).equals(targetName(secondUser));
        addMarkedUser(lines, firstUser, myUserID, duplicatedNickname);
        if (!sameTarget) {
            addMarkedUser(lines, secondUser, myUserID, duplicatedNickname);
        }
        return String.join("\n", lines);
    }

    private static void addMarkedUser(List<String> lines, CustomerServiceRepository.AuditProfile profile,
                                      String myUserID, boolean includeUserID) {
        if (profile == null || !profile.marked) {
            return;
        }
        String label = targetName(profile);
        if (includeUserID && !value(profile.userID).trim().isEmpty()) {
            label += "（" + profile.userID.trim() + "）";
        }
        // reviewerNames can return empty, for example when the markers list is null. The line then
        // begins directly with "已标记用户".
        lines.add(reviewerNames(profile.markers, myUserID) + "已标记用户" + label);
    }

    /**
     * Falls back from the trimmed nickname to the trimmed user ID, and then to a fixed
     * unknown-user text, so the result is never empty.
     */
    private static String targetName(CustomerServiceRepository.AuditProfile profile) {
        String nickname = value(profile.nickname).trim();
        if (!nickname.isEmpty()) {
            return nickname;
        }
        String userID = value(profile.userID).trim();
        return userID.isEmpty() ? "未知用户" : userID;
    }

    /**
     * Named reviewers win over the flags. The two booleans are consulted only when the markers
     * yield no names, which happens when the list is null, empty or holds only nulls. Returns ""
     * when nothing applies.
     */
    static String userMarkLabel(List<CustomerServiceRepository.AuditMarker> markers, String myUserID,
                                boolean markedByMe, boolean hasLegacyMarker) {
        String names = reviewerNames(markers, myUserID);
        if (!names.isEmpty()) {
            return names + "已标记";
        }
        if (markedByMe && hasLegacyMarker) {
            return "我和其他客服已标记";
        }
        if (markedByMe) {
            return "我已标记";
        }
        if (hasLegacyMarker) {
            return "其他客服已标记";
        }
        return "";
    }

    /**
     * Follows the same precedence as userMarkLabel, but each result carries the conversation
     * suffix.
     */
    static String conversationMarkLabel(List<CustomerServiceRepository.AuditMarker> markers, String myUserID,
                                        boolean markedByMe, boolean hasLegacyMarker) {
        String names = reviewerNames(markers, myUserID);
        if (!names.isEmpty()) {
            return names + "已标记对话";
        }
        if (markedByMe && hasLegacyMarker) {
            return "我和其他客服已标记对话";
        }
        if (markedByMe) {
            return "我已标记对话";
        }
        if (hasLegacyMarker) {
            return "其他客服已标记对话";
        }
        return "";
    }

    /**
     * Compares trimmed IDs. A blank current user ID never matches, so markers with a blank actor
     * can never count as the current reviewer's.
     */
    static boolean isMarkedByCurrentReviewer(List<CustomerServiceRepository.AuditMarker> markers, String myUserID) {
        String me = value(myUserID).trim();
        if (me.isEmpty() || markers == null) {
            return false;
        }
        for (CustomerServiceRepository.AuditMarker marker : markers) {
            if (marker != null && me.equals(value(marker.actorUserID).trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts distinct non-self actor IDs, plus one if any marker has a blank actor. Example:
     * actors "me", "a", "a", "" and "" with myUserID "me" give others {a} plus 1 for the blank
     * actors, so the result is 2.
     */
    static int countOtherReviewers(List<CustomerServiceRepository.AuditMarker> markers, String myUserID) {
        String me = value(myUserID).trim();
        Set<String> others = new HashSet<>();
        boolean hasLegacy = false;
        if (markers != null) {
            for (CustomerServiceRepository.AuditMarker marker : markers) {
                if (marker == null) {
                    continue;
                }
                String actor = value(marker.actorUserID).trim();
                if (actor.isEmpty()) {
                    hasLegacy = true;
                } else if (!actor.equals(me)) {
                    others.add(actor);
                }
            }
        }
        return (hasLegacy ? 1 : 0) + others.size();
    }

    /**
     * Works in two passes. The first pass keeps one Entry per trimmed actor ID in first-seen
     * order. The second pass counts how often each nickname appears among non-self entries, then
     * renders every entry. The rendered names are joined with "、".
     */
    static String reviewerNames(List<CustomerServiceRepository.AuditMarker> markers, String myUserID) {
        if (markers == null || markers.isEmpty()) {
            return "";
        }
        String me = value(myUserID).trim();
        Map<String, Entry> entries = new LinkedHashMap<>();
        boolean hasLegacy = false;
        for (CustomerServiceRepository.AuditMarker marker : markers) {
            if (marker == null) {
                continue;
            }
            String actorUserID = value(marker.actorUserID).trim();
            if (actorUserID.isEmpty()) {
                // Markers without an actor collapse into a single unnamed entry.
                if (!hasLegacy) {
                    // The empty ID and empty nickname make this entry render as "其他客服". Its
                    // position in the output follows the first marker that has no actor.
                    entries.put("#legacy", new Entry("", "", false));
                    hasLegacy = true;
                }
                continue;
            }
            // The first marker for an actor decides the stored nickname; any later marker from the
            // same actor is ignored.
            if (!entries.containsKey(actorUserID)) {
                entries.put(actorUserID, new Entry(
                        actorUserID, value(marker.actorNickname).trim(), actorUserID.equals(me)));
            }
        }
        if (entries.isEmpty()) {
            return "";
        }
        // Self entries are left out of the count because they always render as "我".
        Map<String, Integer> nicknameCounts = new HashMap<>();
        for (Entry entry : entries.values()) {
            if (!entry.self && !entry.nickname.isEmpty()) {
                nicknameCounts.put(entry.nickname, nicknameCounts.getOrDefault(entry.nickname, 0) + 1);
            }
        }
        List<String> names = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.self) {
                names.add("我");
            } else if (!entry.nickname.isEmpty()) {
                // Example: entries a/"小李", b/"小李" and c/"" render as "小李（a）、小李（b）、客服 c".
                boolean duplicated = nicknameCounts.getOrDefault(entry.nickname, 0) > 1;
                names.add(duplicated ? entry.nickname + "（" + entry.actorID + "）" : entry.nickname);
            } else if (!entry.actorID.isEmpty()) {
                names.add("客服 " + entry.actorID);
            } else {
                names.add("其他客服");
            }
        }
        return String.join("、", names);
    }

    private static String value(String text) {
        return text == null ? "" : text;
    }

    /**
     * Holds one distinct reviewer. The self flag is fixed when the entry is built, by comparing
     * the actor ID with the trimmed current user ID.
     */
    private static final class Entry {
        final String actorID;
        final String nickname;
        final boolean self;

        Entry(String actorID, String nickname, boolean self) {
            this.actorID = actorID;
            this.nickname = nickname;
            this.self = self;
        }
    }
}
