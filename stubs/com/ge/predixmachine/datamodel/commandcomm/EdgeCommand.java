/* Stand-in for GE's unpublished Predix Machine API. */
package com.ge.predixmachine.datamodel.commandcomm;

public final class EdgeCommand {
	private String command;
	private String commandHandlerType;

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getCommand() {
		return command;
	}

	public String getCommandHandlerType() {
		return commandHandlerType;
	}

	public static final class Builder {
		private final EdgeCommand edgeCommand = new EdgeCommand();

		public Builder setCommand(String command) {
			edgeCommand.command = command;
			return this;
		}

		public Builder setCommandHandlerType(String commandHandlerType) {
			edgeCommand.commandHandlerType = commandHandlerType;
			return this;
		}

		public EdgeCommand build() {
			return edgeCommand;
		}
	}
}
