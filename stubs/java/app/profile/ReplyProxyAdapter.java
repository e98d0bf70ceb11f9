// Stand-in for androidx.webkit's JavaScriptReplyProxyImpl (wraps the boundary reply proxy).
package app.profile;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public class ReplyProxyAdapter {
    public final JsReplyProxyBoundaryInterface boundary;

    public ReplyProxyAdapter(JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}
