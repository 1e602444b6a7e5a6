/*
 * Picks, for each element, the set of properties used to build its xpath. Elements of type WEB use
 * the WEB device type, and all others use the type fixed by the enum constant. Editable elements
 * get the skip-text provider of that device type, and the rest get its full provider. byOs turns a
 * device OS into the matching constant.
 */
package com.torlelin.cloud.v2.dump;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.util.uniquexpath2.SignificantPropertyProvider;
import com.torlelin.util.uniquexpath2.UXDeviceType;

import java.util.List;

public enum DumpNodeSignificantPropertyProvider implements SignificantPropertyProvider<DumpNode> {
    ANDROID_OR_WEB {
        @Override
        protected UXDeviceType getSpecificDeviceType() {
            return UXDeviceType.ANDROID;
        }
    },
    IOS_OR_WEB {
        @Override
        protected UXDeviceType getSpecificDeviceType() {
            return UXDeviceType.IOS;
        }
    },
    UNKNOWN_OR_WEB {
        @Override
        protected UXDeviceType getSpecificDeviceType() {
            return UXDeviceType.UNKNOWN;
        }
    },
    ;

    /**
     * Unlike getSignificantProperties, this provider uses the skip-text variant for every element,
     * editable or not.
     */
    private final SignificantPropertyProvider<DumpNode> skipText = element -> {
        UXDeviceType deviceType = isWeb(element) ? UXDeviceType.WEB : getSpecificDeviceType();
        return deviceType.skipTextProvider().getSignificantProperties(element);
    };

    public SignificantPropertyProvider<DumpNode> skipText() {
        return skipText;
    }

    @Override
    public List<Property> getSignificantProperties(DumpNode element) {
        UXDeviceType deviceType = isWeb(element) ? UXDeviceType.WEB : getSpecificDeviceType();
        SignificantPropertyProvider<DumpNode> provider = UniqueXpathUtils.isEditable(element)
                ? deviceType.skipTextProvider()
                : deviceType.provider();
        return provider.getSignificantProperties(element);
    }

    private static boolean isWeb(DumpNode element) {
        return element.getDumpElementType() == DumpNode.Type.WEB;
    }

    protected abstract UXDeviceType getSpecificDeviceType();

    /**
     * Any OS other than ANDROID or IOS, including null, gives UNKNOWN_OR_WEB.
     */
    public static DumpNodeSignificantPropertyProvider byOs(Device.OS deviceOs) {
        if (deviceOs == Device.OS.ANDROID) return ANDROID_OR_WEB;
        if (deviceOs == Device.OS.IOS) return IOS_OR_WEB;
        return UNKNOWN_OR_WEB;
    }
}
