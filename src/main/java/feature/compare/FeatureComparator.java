package feature.compare;

import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.Comparator;

/**
 * A comparator for {@link Feature} instances. Features are ordered by name and, where the names
 * are equal, by version.
 */
public final class FeatureComparator implements Comparator {

  /**
   * Holds no state, so the one shared instance can serve every caller.
   */
  public static final FeatureComparator INSTANCE = new FeatureComparator();

  @Override
  public final int compare(Object o1, Object o2) {
    Feature feature1 = (Feature) o1;
    Feature feature2 = (Feature) o2;
    // Reads ApiFeatureRequest's creator; the value itself is not used
    Parcelable.Creator<ApiFeatureRequest> creator = ApiFeatureRequest.CREATOR;

    // Names are ordered by String.compareTo, so "b" sorts after "B". A null name throws.
    if (!feature1.getName().equals(feature2.getName())) {
      return feature1.getName().compareTo(feature2.getName());
    }

    long versionCode1 = feature1.getVersion();
    long versionCode2 = feature2.getVersion();
    // Compared explicitly, because casting the long difference to int could overflow and flip the
    // sign.
    return versionCode1 < versionCode2 ? -1 : (versionCode1 == versionCode2 ? 0 : 1);
  }
}
