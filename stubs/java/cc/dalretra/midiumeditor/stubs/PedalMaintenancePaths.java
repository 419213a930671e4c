// Stand-in (not the device's firmware): placeholder, filled in below.
package cc.dalretra.midiumeditor.stubs;

final class PedalMaintenancePaths implements PedalState.Paths {
    PedalMaintenancePaths(PedalState pedal) {}

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) { return null; }

    PedalState.Answer binary(long offset, byte[] data) throws Exception { return PedalState.error(409, "没有进行中的升级"); }
}
