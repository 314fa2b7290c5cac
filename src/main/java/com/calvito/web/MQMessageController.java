/*
 * Receives cross-domain message-queue calls over HTTP. The publish endpoint is accepted only on
 * the master domain and turns a posted MQMessage into an application event. The execute endpoint
 * is accepted only on a non-master domain and runs a named listener class on a topic, tag and
 * body. Both endpoints check the access_token header against the current domain's token and apply
 * the service_admin policy. Each then dispatches a Command naming a public method of this
 * controller and returns a fastjson string.
 */
package com.calvito.web;

import com.alibaba.fastjson.JSONObject;
import com.calvito.mq.MQMessage;
import com.calvito.mq.MQPublishEvent;
import com.calvito.tools.message.MessageListener;
import com.calvito.util.DomainUtils;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.CommandHelper;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.ServiceGuard;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.os.domain.DomainInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/os/mq")
public class MQMessageController {
    private static Logger log = LoggerFactory.getLogger(MQMessageController.class);

    @RequestMapping("/publish")
    public String publish(@RequestHeader("access_token") String access_token, @RequestBody MQMessage message) {
        DomainInfo domain = DomainUtils.getCurrentDomain();
        if (domain.isMaster()) {
            // The header is compared with the token the current domain carries, and a mismatch
            // returns an error without touching the message.
            if (domain.getAccessToken().equals(access_token)) {
                try {
                    ServiceGuard.ensureFrameworkPolicy("service_admin", "dynamic");
                    // The method name and type strings refer to publishEvent(MQMessage) below, so
                    // they have to change together with that signature.
                    Command command = CommandHelper.createInstance(this, "publishEvent", "void");
                    command.appendArg(message, MQMessage.class.getName());
                    ServiceDispatcher.callWithCommand(command);
                    return JSONObject.toJSONString(R.ok());
                } catch (Throwable e) {
                    log.error("消息发布失败：" + message, e);
                    return JSONObject.toJSONString(R.error(e.getMessage()));
                }
            } else {
                return JSONObject.toJSONString(R.error("访问令牌错误"));
            }
        } else {
            return JSONObject.toJSONString(R.error("当前域不是主域，不支持此操作"));
        }
    }

    /**
     * This is the target of the command built in publish, which refers to it by name and by
     * argument type.
     */
    public void publishEvent(MQMessage message) {
        ApplicationEventHelper.publishApplicationEvent(new MQPublishEvent(message));
    }

    /**
     * Without annotations, listenerClass, topic, tag and body bind from request parameters and are
     * null when absent. The checks run in the reverse order from publish, refusing the master
     * domain first.
     */
    @PostMapping("/execute")
    public String executeMQListener(@RequestHeader("access_token") String accessToken,
                                    String listenerClass, String topic, String tag, String body) {
        DomainInfo domain = DomainUtils.getCurrentDomain();
        if (domain.isMaster()) {
            return JSONObject.toJSONString(R.error("当前域是主域，不支持此操作"));
        } else if (!domain.getAccessToken().equals(accessToken)) {
            return JSONObject.toJSONString(R.error("访问令牌错误"));
        } else {
            try {
                ServiceGuard.ensureFrameworkPolicy("service_admin", "dynamic");
                // The four String argument types select the four-argument overload below, not this
                // five-argument endpoint.
                Command command = CommandHelper.createInstance(this, "executeMQListener", "void");
                command.appendArg(listenerClass, String.class.getName());
                command.appendArg(topic, String.class.getName());
                command.appendArg(tag, String.class.getName());
                command.appendArg(body, String.class.getName());
                ServiceDispatcher.callWithCommand(command);
                return JSONObject.toJSONString(R.ok());
            } catch (Throwable e) {
                log.error(String.format("消息监听器执行错误：%s", listenerClass), e);
                return JSONObject.toJSONString(R.error(e.getMessage()));
            }
        }
    }

    /**
     * Loads the class by name and runs it only if it implements MessageListener, creating a fresh
     * instance through its no-argument constructor on every call, so no listener state survives
     * between messages. A class that is not a listener is only logged and the call still returns
     * normally. A missing class or a failed instantiation becomes an ERPException, and anything
     * onMessage throws propagates unchanged.
     */
    public void executeMQListener(String listenerClass, String topic, String tag, String message) {
        try {
            Class<?> clazz = ClassUtils.loadClass(listenerClass);
            if (MessageListener.class.isAssignableFrom(clazz)) {
                MessageListener listener = (MessageListener) clazz.newInstance();
                listener.onMessage(topic, tag, message);
            } else {
                log.warn(String.format("无效的消息处理程序%s，未实现%s接口", clazz.getName(), MessageListener.class.getName()));
            }
        } catch (ClassNotFoundException e) {
            throw new ERPException(String.format("处理程序【%s】类不存在", listenerClass), e);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ERPException(String.format("处理程序【%s】执行异常：", listenerClass), e);
        }
    }
}
