package com.norsato.tcm.service;

import com.norsato.tcm.domain.Message;
import com.norsato.tcm.domain.MsgQueryResult;

import java.util.List;

/**
 * insert declares plain Exception, so callers must handle any checked exception. getMsgs declares
 * none.
 */
public interface IMessageService {

	/**
	 * 插入数据到消息表
	 * @param msgs
	 * @throws Exception
	 */
	public abstract void insert(List<Message> msgs) throws Exception;

	/**
	 * 获取数据库中所有消息
	 * @param lastId
	 * @param cardId
	 * @return
	 */
	public abstract MsgQueryResult getMsgs(int lastId, String cardId);

}
