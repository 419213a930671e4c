// Stand-in (not the device's firmware): placeholder, filled in below.
package cc.dalretra.midiumeditor.stubs;

final class PedalEditPaths implements PedalState.Paths {
    PedalEditPaths(PedalState pedal) {}

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) { return null; }
}
