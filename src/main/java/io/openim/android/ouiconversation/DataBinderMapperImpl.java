/*
 * Maps this module's layout resource ids to its generated binding classes for Android data
 * binding. getDataBinder first turns a resource id into a small local constant through
 * INTERNAL_LAYOUT_ID_LOOKUP, then checks the root view's tag against the expected
 * "layout/<name>_0" string before building the matching binding. getLayoutId goes the other way,
 * from tag string to resource id, and convertBrIdToString turns variable ids into names.
 * collectDependencies returns the mappers of the base adapters library and the ouicore module
 * alongside this one.
 */
package io.openim.android.ouiconversation;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouiconversation.databinding.ActivityChannelMediaBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityChatBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityCustomEmojiManageBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityLiveLocationBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityMsgReadStatusBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityPreviewBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivitySearchBindingImpl;
import io.openim.android.ouiconversation.databinding.ActivityShootBindingImpl;
import io.openim.android.ouiconversation.databinding.DialogChannelPublishBindingImpl;
import io.openim.android.ouiconversation.databinding.FragmentContactListBindingImpl;
import io.openim.android.ouiconversation.databinding.LayoutInputCoteBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1, not 0, because SparseIntArray.get returns 0 for a missing key, so
   * 0 has to mean "not a layout of this module".
   */
  private static final int LAYOUT_ACTIVITYCHANNELMEDIA = 1;

  private static final int LAYOUT_ACTIVITYCHAT = 2;

  private static final int LAYOUT_ACTIVITYCUSTOMEMOJIMANAGE = 3;

  private static final int LAYOUT_ACTIVITYLIVELOCATION = 4;

  private static final int LAYOUT_ACTIVITYMSGREADSTATUS = 5;

  private static final int LAYOUT_ACTIVITYPREVIEW = 6;

  private static final int LAYOUT_ACTIVITYSEARCH = 7;

  private static final int LAYOUT_ACTIVITYSHOOT = 8;

  private static final int LAYOUT_DIALOGCHANNELPUBLISH = 9;

  private static final int LAYOUT_FRAGMENTCONTACTLIST = 10;

  private static final int LAYOUT_LAYOUTINPUTCOTE = 11;

  /**
   * Holds the layout resource id to local constant mapping for all 11 layouts; it is sized to that
   * count and filled once in the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(11);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_channel_media, LAYOUT_ACTIVITYCHANNELMEDIA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_chat, LAYOUT_ACTIVITYCHAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_custom_emoji_manage, LAYOUT_ACTIVITYCUSTOMEMOJIMANAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_live_location, LAYOUT_ACTIVITYLIVELOCATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_msg_read_status, LAYOUT_ACTIVITYMSGREADSTATUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_preview, LAYOUT_ACTIVITYPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_search, LAYOUT_ACTIVITYSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_shoot, LAYOUT_ACTIVITYSHOOT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_channel_publish, LAYOUT_DIALOGCHANNELPUBLISH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_contact_list, LAYOUT_FRAGMENTCONTACTLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_input_cote, LAYOUT_LAYOUTINPUTCOTE);
  }

  /**
   * Builds the binding for a single root view. For example, layoutId R.layout.activity_chat looks
   * up to 2 (LAYOUT_ACTIVITYCHAT), the view's tag must then equal "layout/activity_chat_0", and an
   * ActivityChatBindingImpl is returned. A foreign layout id looks up to 0 and gives null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Any value above 0 means the layout belongs to this module; an id that is missing from the
    // table comes back as 0 and skips to the final null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The binding is chosen by tag, so a root view inflated without the data binding tag cannot
      // be matched and fails here instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCHANNELMEDIA: {
          // The tag and the layout id must agree; a view from a different layout variant, or with
          // a changed tag, is rejected with IllegalArgumentException rather than bound to the
          // wrong class.
          if ("layout/activity_channel_media_0".equals(tag)) {
            return new ActivityChannelMediaBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_channel_media is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCHAT: {
          if ("layout/activity_chat_0".equals(tag)) {
            return new ActivityChatBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_chat is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCUSTOMEMOJIMANAGE: {
          if ("layout/activity_custom_emoji_manage_0".equals(tag)) {
            return new ActivityCustomEmojiManageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_custom_emoji_manage is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLIVELOCATION: {
          if ("layout/activity_live_location_0".equals(tag)) {
            return new ActivityLiveLocationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_live_location is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMSGREADSTATUS: {
          if ("layout/activity_msg_read_status_0".equals(tag)) {
            return new ActivityMsgReadStatusBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_msg_read_status is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPREVIEW: {
          if ("layout/activity_preview_0".equals(tag)) {
            return new ActivityPreviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSEARCH: {
          if ("layout/activity_search_0".equals(tag)) {
            return new ActivitySearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_search is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSHOOT: {
          if ("layout/activity_shoot_0".equals(tag)) {
            return new ActivityShootBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_shoot is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGCHANNELPUBLISH: {
          if ("layout/dialog_channel_publish_0".equals(tag)) {
            return new DialogChannelPublishBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_channel_publish is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCONTACTLIST: {
          if ("layout/fragment_contact_list_0".equals(tag)) {
            return new FragmentContactListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_contact_list is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTINPUTCOTE: {
          if ("layout/layout_input_cote_0".equals(tag)) {
            return new LayoutInputCoteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_input_cote is invalid. Received: " + tag);
        }
      }
    }
    // Null tells the caller this mapper has no binding for the given layout id.
    return null;
  }

  /**
   * Variant for layouts whose root is several views. It returns null for a null or empty array,
   * reads the tag from the first view only, and has no cases in its switch, so each known layout
   * still ends in null once the tag check passes.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Resolves a tag string such as "layout/activity_chat_0" back to its resource id. Both a null
   * tag and an unknown tag give 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The HashMap returns null for a missing key, so the boxed value is checked before unboxing to
    // avoid a NullPointerException.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the name registered for a variable id in InnerBrLookup, or null for an id that has no
   * entry there.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Builds a new list on each call with two mappers: the one from the data binding base adapters
   * library and the one from the ouicore module.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new io.openim.android.ouicore.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class for the id-to-name table. Its static block runs on the first access to sKeys, so
   * the table is filled only when convertBrIdToString is first called.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "ChatVM");
      sKeys.put(2, "cLv");
      sKeys.put(3, "user");
    }
  }

  /**
   * Holder class for the tag-to-resource-id table, filled on the first getLayoutId call. Its keys
   * must match the tag strings tested in getDataBinder, or a tag resolved here will fail there.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(11);

    static {
      sKeys.put("layout/activity_channel_media_0", io.openim.android.ouiconversation.R.layout.activity_channel_media);
      sKeys.put("layout/activity_chat_0", io.openim.android.ouiconversation.R.layout.activity_chat);
      sKeys.put("layout/activity_custom_emoji_manage_0", io.openim.android.ouiconversation.R.layout.activity_custom_emoji_manage);
      sKeys.put("layout/activity_live_location_0", io.openim.android.ouiconversation.R.layout.activity_live_location);
      sKeys.put("layout/activity_msg_read_status_0", io.openim.android.ouiconversation.R.layout.activity_msg_read_status);
      sKeys.put("layout/activity_preview_0", io.openim.android.ouiconversation.R.layout.activity_preview);
      sKeys.put("layout/activity_search_0", io.openim.android.ouiconversation.R.layout.activity_search);
      sKeys.put("layout/activity_shoot_0", io.openim.android.ouiconversation.R.layout.activity_shoot);
      sKeys.put("layout/dialog_channel_publish_0", io.openim.android.ouiconversation.R.layout.dialog_channel_publish);
      sKeys.put("layout/fragment_contact_list_0", io.openim.android.ouiconversation.R.layout.fragment_contact_list);
      sKeys.put("layout/layout_input_cote_0", io.openim.android.ouiconversation.R.layout.layout_input_cote);
    }
  }
}
