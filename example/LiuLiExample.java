/*
 * Builds LiuLiConfigService through a Spring context, as a consuming service would, then runs the
 * single operation named by args[0] and prints what it returns. A ServiceException raised by the
 * service is caught and reported as its code and message instead of ending the run. Any other
 * exception still propagates out of main.
 */
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * <p>
 *    示例：像使用方的服务一样，由Spring容器构建 LiuLiConfigService 并执行命令行指定的操作
 * </p>
 * 配置取自 example/liuli.properties，命令行的 -D 系统属性优先。
 * 用法：get 配置名称 [throw] | getAll | native 配置名称 | remove 命名空间 环境 配置名称
 */
public class LiuLiExample {

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The source is added before refresh so that beans created during refresh already see
            // these values; the ResourcePropertySource constructor reads the file at once and
            // throws if it is absent.
            context.getEnvironment().getPropertySources().addLast(new ResourcePropertySource("file:example/liuli.properties"));
            // Scanning the whole com.af.v4.system package registers every component found there on
            // the classpath, which is how LiuLiConfigService and its helpers become beans.
            context.scan("com.af.v4.system");
            context.refresh();
            LiuLiConfigService service = context.getBean(LiuLiConfigService.class);

            // args[0] must be present, and each operation needs the arguments listed in the usage
            // line, or array indexing throws before the service is called.
            switch (args[0]) {
                // Throwing is turned on only by the exact word "throw": "get deptQuery throw"
                // passes true, while "get deptQuery x" or "get deptQuery" passes false.
                case "get" -> System.out.println(service.get(args[1], args.length > 2 && args[2].equals("throw")));
                case "getAll" -> System.out.println(service.getAll());
                case "native" -> System.out.println(service.getNativeConfigByRequest(args[1]));
                case "remove" -> {
                    service.removeCache(args[1], args[2], args[3]);
                    System.out.println("已移除缓存：" + args[1] + "_" + args[2] + "_" + args[3]);
                }
                default -> System.out.println("未知的操作：" + args[0]);
            }
        } catch (ServiceException e) {
            System.out.println("ServiceException：code=" + e.getCode() + "，msg=" + e.getMessage());
        }
    }
}
