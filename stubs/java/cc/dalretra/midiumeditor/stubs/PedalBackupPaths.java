// Stand-in (not the device's firmware): placeholder, filled in below.
package cc.dalretra.midiumeditor.stubs;

final class PedalBackupPaths implements PedalState.Paths {
    PedalBackupPaths(PedalState pedal) {}

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) { return null; }
}
