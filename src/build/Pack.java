public class Pack {
    public static void main(String[] args) throws Exception {
    }
}
