package unnamed;

// 启动时创建的空对象
public final class Support {
}
