// Stand-in of the host platform: reports metadata that was not found.
package kd.bos.entity.botp;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PushAndDrawUtil {

    private static final Log log = LogFactory.getLog(PushAndDrawUtil.class);

    public static void nonMetaNotFound(KDException e) {
        log.error("metadata not found: " + e.getMessage());
    }
}
