package cn.bmob;

/**
 * Tells the server to delete the field: {"__op":"Delete"}.
 */
class DeleteCommand extends FieldOperation {

	DeleteCommand() {
		super("Delete");
	}
}
