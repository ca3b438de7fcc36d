package app.task;

/**
 * A {@link BackgroundTask} owned by a {@link CancelRegistry}: it is registered when created and
 * leaves the registry when it is over or cancelled, so the owner's cancelAll() stops it.
 */
public abstract class AutoCancelTask<Params, Progress, Result> extends BackgroundTask<Params, Progress, Result> {
	protected CancelRegistry mAutoCancelController;

	public AutoCancelTask(CancelRegistry registry) {
		mAutoCancelController = registry;
		if (registry != null) {
			registry.add(this);
		}
	}

	public CancelRegistry getCancelRegistry() {
		return mAutoCancelController;
	}

	@Override
	public void cancel() {
		CancelRegistry r = mAutoCancelController;
		if (r != null) {
			r.remove(this);
		}
		super.cancel();
	}

	@Override
	protected void onFinished() {
		CancelRegistry r = mAutoCancelController;
		if (r != null) {
			r.remove(this);
		}
	}
}
