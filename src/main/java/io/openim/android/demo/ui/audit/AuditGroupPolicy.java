/*
 * Names the audit list groups and maps each one to a server group value or a mark scope.
 */
package io.openim.android.demo.ui.audit;

final class AuditGroupPolicy {
  static final String INTERCEPTING = "intercepting";
  static final String MARKED = "marked";
  static final String MARKED_USERS = "marked_users";
  static final String OTHERS_MARKED = "others_marked";
  static final String OTHERS_MARKED_USERS = "others_marked_users";
  static final String ALL = "all";

  static boolean canUse(String group, boolean verified, boolean allowOtherReviewer) {
    // Every group needs verification; others_marked and others_marked_users also need
    // allowOtherReviewer.
    return verified && (!isOtherReviewerGroup(group) || allowOtherReviewer);
  }

  static boolean isOtherReviewerGroup(String group) {
    return OTHERS_MARKED.equals(group) || OTHERS_MARKED_USERS.equals(group);
  }

  static boolean isServerGroup(String group) {
    return INTERCEPTING.equals(group) || ALL.equals(group) || MARKED.equals(group)
        || MARKED_USERS.equals(group) || isOtherReviewerGroup(group);
  }

  static String serverGroup(String group) {
    // marked and others_marked send an empty group and select a mark scope instead, mine or
    // others. Unknown groups yield empty strings from both methods.
    if (INTERCEPTING.equals(group) || ALL.equals(group) || MARKED_USERS.equals(group)
        || OTHERS_MARKED_USERS.equals(group)) return group;
    return "";
  }

  static String markScope(String group) {
    if (MARKED.equals(group)) return "mine";
    if (OTHERS_MARKED.equals(group)) return "others";
    return "";
  }
}
