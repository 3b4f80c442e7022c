// Stand-in of the host platform: a sharding hint around a query. The stand-in has no sharded
// tables, so no hint is ever made (ShardingHinter.tryHint gives null).
package kd.bos.xdb.hint;

public class ShardingHintContext {

    public void set() {
    }

    public void close() {
    }
}
