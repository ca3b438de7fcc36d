package core.base.app.transfer;

/**
 * The transfer task base under the name the upload classes import.
 */
public abstract class DialogUtils extends common.lib.app.transfer.DialogUtils {
}
