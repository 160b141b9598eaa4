package com.mivorio.dev633959.app858346;

/**
 * Passes the cache lookup result for one item back to the outer activity.
 */
final class Audio431461$16 implements CacheLookupTask.LoadCallback {
  final Audio431461 outer;
  final AudioItem item;

  Audio431461$16(Audio431461 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /** {@inheritDoc} */
  @Override
  public final void onResolved(final ResolvedTrack resolvedTrack) {
    outer.playTrack(item, resolvedTrack);
  }

  /** {@inheritDoc} */
  @Override
  public final void onError(final String message, final int code) {
    // Only codes -3 and -1 keep the message. Other error codes are dropped here.
    if (code == -3 || code == -1) {
      outer.errorMessage = message;
    }
  }
}
