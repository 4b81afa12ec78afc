package kernel.com;

import kernel.VarIdentifier;

import util.HashList;

/**
 * What agents and the master send their messages through.
 */
public interface CommunicationInterface {

	void sendMessage(Message msg);

	void broadcast(Message msg);

	void register(VarIdentifier varId);

	boolean isRegistered(VarIdentifier varId);

	HashList<VarIdentifier> getRegisteredAgentIds();
}
