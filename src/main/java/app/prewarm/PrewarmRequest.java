package app.prewarm;

import android.os.IBinder;

import java.util.HashMap;

/**
 * Value object. targetPackageName, referrer and extraQueryParams must be non-null, because equals,
 * hashCode and toString dereference them. Only windowToken may be null.
 */
public final class PrewarmRequest {

  /**
   * The target app for prewarming, identified by its package name ({@code targetAppPackageName}).
   */
  public final String targetPackageName;

  /**
   * Referrer passed along with the prewarm request.
   */
  public final String referrer;

  /**
   * Supplementary key-value pairs passed as additional query parameters in the prewarm request.
   */
  public final HashMap extraQueryParams;

  /**
   * The window token associated with the activity's window; may be null.
   */
  public final IBinder windowToken;

  public PrewarmRequest(
    String targetAppPackageName,
    String referrer,
    HashMap extraQueryParams,
    IBinder windowToken
  ) {
    this.targetPackageName = targetAppPackageName;
    this.referrer = referrer;
    this.extraQueryParams = extraQueryParams;
    this.windowToken = windowToken;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj instanceof PrewarmRequest) {
      PrewarmRequest other = (PrewarmRequest) obj;
      // windowToken is compared null-safely, so two requests without a token are equal if the
      // other three fields match.
      return this.targetPackageName.equals(other.targetPackageName)
        && this.referrer.equals(other.referrer)
        && this.extraQueryParams.equals(other.extraQueryParams)
        && (this.windowToken == null
        ? other.windowToken == null
        : this.windowToken.equals(other.windowToken));
    } else
      return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in with XOR and multiplied by 1000003. A null windowToken adds 0, which
    // keeps the result consistent with equals.
    return ((((1000003 * (targetPackageName.hashCode() ^ 1000003)) ^
      referrer.hashCode()) * 1000003) ^ extraQueryParams.hashCode()) * 1000003 ^
      (windowToken == null ? 0 : windowToken.hashCode());
  }

  @Override
  public String toString() {
    String extraQueryParams = this.extraQueryParams.toString();
    // String.valueOf turns a missing token into the text "null" instead of throwing.
    String windowToken = String.valueOf(this.windowToken);

    StringBuilder builder = new StringBuilder("HsdpPrewarmRequest{");
    builder.append("targetAppPackageName=");
    builder.append(targetPackageName);
    builder.append(", referrer=");
    builder.append(referrer);
    builder.append(", extraQueryParams=");
    builder.append(extraQueryParams);
    builder.append(", windowToken=");
    builder.append(windowToken);
    builder.append("}");
    return builder.toString();
  }

}
