/*
 * Empty implementations of four ChatServiceListener callbacks, so a subclass overrides only the
 * ones it needs.
 */
package com.milaren.android.comms.xmpp;

public abstract class BaseChatServiceListener implements ChatService.ChatServiceListener
{
	@Override
	public void onNewCurrentChatSession(ChatSession session)
	{
	}
	
	@Override
	public void onCurrentChatSessionChanged(ChatSession session)
	{
	}
	
	@Override
	public void onChatRosterChanged(ChatRoster chatRoster)
	{
	}

    @Override	
	public void subscriptionRequested(String fromChatName, String fromDisplayName, String fromGroupName, String toChatName) 
    {
    }
    
}
