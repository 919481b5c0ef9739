package io.openim.android.ouicalling;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;

import java.util.Map;

/**
 * The ARouter group "CallingService": the route of {@link CallingServiceImp}, as ARouter's
 * annotation processor would write it for the class's @Route. (The processor needs the support
 * library's Fragment type, which an AndroidX build only has after Jetifier rewrote the processor,
 * so the group is written here and added with ARouter.addRouteGroup at start-up.)
 */
public final class CallingRouteGroup implements IRouteGroup {
    @Override
    public void loadInto(Map<String, RouteMeta> atlas) {
        atlas.put("/CallingService/CallingServiceImp", RouteMeta.build(RouteType.PROVIDER,
                CallingServiceImp.class, "/callingservice/callingserviceimp", "CallingService",
                null, -1, Integer.MIN_VALUE));
    }
}
