package com.mivorio.dev633959.app858346;

/**
 * Only error codes -3 and -1 keep the debug text in owner.lastBadHtml. Other errors are dropped
 * without any visible result.
 */
final class Audio448390$16 implements CacheLookupTask.LoadCallback {
    final Audio448390 owner;
    final AudioItem item;

    Audio448390$16(Audio448390 owner, AudioItem taiLenMang) {
        this.owner = owner;
        this.item = taiLenMang;
    }

    @Override
    public final void onLoaded(ResolvedTrack track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String dataDebug, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = dataDebug;
        }
    }
}
