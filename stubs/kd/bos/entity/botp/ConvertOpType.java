// Stand-in of the host platform: the op types of a bill conversion.
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw, SpecDraw, BeforeDraw
}
