/*
 * Runs a DWR batch inside one database context, which is opened before the calls and closed
 * afterwards. While remoting is disabled, it answers every call with the configured message and
 * executes none of them.
 */
package ime.dwr;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import org.directwebremoting.extend.Call;
import org.directwebremoting.extend.Calls;
import org.directwebremoting.extend.Replies;
import org.directwebremoting.extend.Reply;
import org.directwebremoting.impl.DefaultRemoter;
import org.directwebremoting.io.DwrConvertedException;

/**
 * DWR 调用执行器：一批调用共用一个数据库上下文（RemoteTransaction 的 begin/commit/rollback 因此作用于同一事务）；
 * 远程调用被停用时（见 remoting.properties）以 message 拒绝每个调用。
 */
public class TransactionRemoter extends DefaultRemoter
{
	/** 是否允许远程调用 */
	public static boolean enabled = true;

	/** 停用时返回的提示 */
	public static String message = "系统维护中，暂停远程调用。";

	@Override
	public Replies execute(Calls calls)
	{
		if (!enabled)
		{
			DwrConvertedException refused = new DwrConvertedException(message);
			refused.setStackTrace(new StackTraceElement[0]); // 客户端只需提示文字
			Replies replies = new Replies(calls);
			// Each call gets its own reply carrying the same refusal, so the client sees one error
			// per call id.
			for (Call call : calls)
			{
				replies.addReply(new Reply(call.getCallId(), null, refused));
			}
			return replies;
		}
		SessionContext ctx = null;
		try
		{
			// The context is obtained before super.execute so that every call in the batch works
			// through it; the finally block closes it even when a call throws.
			ctx = EntityManagerUtil.currentContext();
			return super.execute(calls);
		}
		finally
		{
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
