/*
 * Abstract base for an item's state flags: the concrete queries return fixed defaults (only
 * isReady is true) and their setters do nothing, so a subclass overrides just the flags it tracks.
 * Active, visible, enabled and dirty, the tag and key lookups, and the titles and key must be
 * supplied.
 */
package cn.elrotia.gaoshou.sync;

public abstract class SyncState {

	public boolean isOffline() {
		return false;
	}

	public boolean isSynced() {
		return false;
	}

	public boolean isReady() {
		return true;
	}

	public boolean isPaused() {
		return false;
	}

	/**
	 * Empty here, so isSynced stays false unless a subclass overrides both.
	 */
	public void setSynced(boolean synced) {
	}

	public boolean isPending() {
		return false;
	}

	public void setFlushed(boolean flushed) {
	}

	public boolean isStale() {
		return false;
	}

	public void setStale(boolean stale) {
	}

	public boolean isLocked() {
		return false;
	}

	public abstract void setActive(boolean active);

	public abstract boolean isActive();

	public abstract boolean hasTag(String tag);

	public abstract void setVisible(boolean visible);

	public abstract boolean isVisible();

	public abstract boolean hasKey(String key);

	public abstract void setEnabled(boolean enabled);

	public abstract boolean isEnabled();

	public abstract void setDirty(boolean dirty);

	public abstract boolean isDirty();

	public abstract String getTitle();

	public abstract String getSubtitle();

	public abstract String getKey();
}
