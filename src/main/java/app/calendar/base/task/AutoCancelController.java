package app.calendar.base.task;

/** The calendar screens' registry of cancellable tasks (see com.cn21.android.task). */
public class AutoCancelController extends com.cn21.android.task.AutoCancelController {
}
