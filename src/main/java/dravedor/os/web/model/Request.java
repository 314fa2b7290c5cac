package dravedor.os.web.model;

/**
 * 数字域服务请求
 */
public class Request {
}
