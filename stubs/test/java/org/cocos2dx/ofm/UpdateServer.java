package org.cocos2dx.ofm;

import java.nio.file.Path;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * 替身：游戏的更新服务器不在此重建。这里是本机 localhost 上一个目录的静态文件服务器，
 * 交给 Jetty 的 ResourceHandler，它支持 Range 请求。不属于 app，只随测试编译。
 */
public class UpdateServer {

	public static final int PORT = 18080;   //strings.xml 中 ServerVersionURL 的端口

	//rangeDelay：每个Range请求先等待的毫秒数，测试用它让取消时下载仍在进行
	public static Server start(Path dir, long rangeDelay) throws Exception
	{
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(PORT);
		server.addConnector(connector);
		ResourceHandler handler = new ResourceHandler();
		handler.setBaseResource(ResourceFactory.of(handler).newResource(dir));
		server.setHandler(new Handler.Wrapper(handler) {
			public boolean handle(Request request, Response response, Callback callback) throws Exception
			{
				if( request.getHeaders().get("Range") != null )
					Thread.sleep(rangeDelay);
				return super.handle(request, response, callback);
			}
		});
		server.start();
		return server;
	}
}
