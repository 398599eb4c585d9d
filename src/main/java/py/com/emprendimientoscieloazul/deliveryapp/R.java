package py.com.emprendimientoscieloazul.deliveryapp;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int add = 2131230840;
        public static int alcoholicas = 2131230841;
        public static int app_background = 2131230842;
        public static int bank = 2131230845;
        public static int bg_button_green = 2131230846;
        public static int bg_button_red = 2131230847;
        public static int bg_card = 2131230848;
        public static int bg_category_chip = 2131230849;
        public static int bg_category_pill_gray = 2131230850;
        public static int bg_chip = 2131230851;
        public static int bg_circle_white = 2131230852;
        public static int bg_circle_white_translucent = 2131230853;
        public static int bg_icon_button_light = 2131230854;
        public static int bg_input = 2131230855;
        public static int bg_input_danger = 2131230856;
        public static int bg_pill_green = 2131230857;
        public static int borde_relleno = 2131230858;
        public static int cart = 2131230867;
        public static int cart_add = 2131230868;
        public static int cart_remove = 2131230869;
        public static int cash = 2131230870;
        public static int credit_card = 2131230871;
        public static int fraccion_1 = 2131230879;
        public static int fraccion_2 = 2131230880;
        public static int fraccionable = 2131230881;
        public static int gaseosas = 2131230882;
        public static int gaseosas_en_lata_y_agua = 2131230883;
        public static int hambusguesas_y_lomitos = 2131230884;
        public static int ic_cart = 2131230892;
        public static int ic_cart_add = 2131230893;
        public static int ic_cart_remove = 2131230894;
        public static int ic_clear = 2131230895;
        public static int ic_heart_outline = 2131230900;
        public static int ic_history = 2131230901;
        public static int ic_launcher_background = 2131230903;
        public static int ic_launcher_foreground = 2131230904;
        public static int ic_location_on = 2131230905;
        public static int ic_msg_check = 2131230909;
        public static int ic_msg_error = 2131230910;
        public static int ic_msg_info = 2131230911;
        public static int ic_msg_warn = 2131230912;
        public static int ic_placeholder = 2131230918;
        public static int ic_star = 2131230920;
        public static int jugos = 2131230921;
        public static int jugos_varios = 2131230922;
        public static int logo = 2131230923;
        public static int lomipizza = 2131230924;
        public static int main_icon = 2131230937;
        public static int minus = 2131230948;
        public static int papas_fritas = 2131231000;
        public static int pizza_12_porciones = 2131231001;
        public static int pizza_de_8_porciones = 2131231002;
        public static int pizza_especial = 2131231003;
        public static int profile_picture = 2131231004;
        public static int qr = 2131231005;
        public static int search = 2131231006;
        public static int search_32 = 2131231007;
        public static int shutdown = 2131231008;
        public static int window_background = 2131231012;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_cart = 2131492892;
        public static int activity_checkout = 2131492893;
        public static int activity_home = 2131492894;
        public static int activity_login = 2131492895;
        public static int activity_map_picker = 2131492896;
        public static int activity_orders_history = 2131492897;
        public static int activity_product_detail = 2131492898;
        public static int activity_register = 2131492899;
        public static int dialog_message = 2131492916;
        public static int item_cart = 2131492920;
        public static int item_category = 2131492921;
        public static int item_order_history = 2131492922;
        public static int item_product = 2131492923;
        public static int nav_header_home = 2131492977;
        public static int view_loading_overlay = 2131492988;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_DeliveryApp = 2131886693;
        public static int Theme_DeliveryApp_NoActionBar = 2131886694;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int cart_checkout = 2131820586;
        public static int cart_clear = 2131820587;
        public static int cart_clear_confirm_message = 2131820588;
        public static int cart_clear_confirm_no = 2131820589;
        public static int cart_clear_confirm_title = 2131820590;
        public static int cart_clear_confirm_yes = 2131820591;
        public static int cart_empty_cta = 2131820592;
        public static int cart_empty_icon_cd = 2131820593;
        public static int cart_empty_subtitle = 2131820594;
        public static int cart_empty_title = 2131820595;
        public static int cart_promo_apply = 2131820596;
        public static int cart_promo_hint = 2131820597;
        public static int cart_title = 2131820598;
        public static int cart_total_label = 2131820599;
        public static int google_maps_key = 2131820621;

        private string() {
        }
    }

    public static final class id {
        public static int action_cart = 2131296314;
        public static int action_search = 2131296324;
        public static int btnAction = 2131296360;
        public static int btnAddToCart = 2131296361;
        public static int btnBack = 2131296362;
        public static int btnCartMinus = 2131296363;
        public static int btnCartPlus = 2131296364;
        public static int btnCartRemove = 2131296365;
        public static int btnCheckout = 2131296366;
        public static int btnClearCart = 2131296367;
        public static int btnCreate = 2131296368;
        public static int btnDetailMinus = 2131296369;
        public static int btnDetailPlus = 2131296370;
        public static int btnEmptyContinue = 2131296371;
        public static int btnFingerprint = 2131296372;
        public static int btnFingerprintInfo = 2131296373;
        public static int btnLogin = 2131296374;
        public static int btnPickAddressOnMap = 2131296375;
        public static int btnPlaceOrder = 2131296376;
        public static int btnRegister = 2131296377;
        public static int btnSearchCustomer = 2131296378;
        public static int btnSearchDelivery = 2131296379;
        public static int btnUseLocation = 2131296380;
        public static int drawerLayout = 2131296446;
        public static int emptyCartState = 2131296457;
        public static int etCustomerApellido = 2131296464;
        public static int etCustomerDireccion = 2131296465;
        public static int etCustomerEmail = 2131296466;
        public static int etCustomerNombre = 2131296467;
        public static int etCustomerObservacion = 2131296468;
        public static int etCustomerRuc = 2131296469;
        public static int etCustomerTelefono = 2131296470;
        public static int etDeliveryCost = 2131296471;
        public static int etDeliveryEmail = 2131296472;
        public static int etDeliveryNombre = 2131296473;
        public static int etDeliveryObservacion = 2131296474;
        public static int etDeliveryTelefono = 2131296475;
        public static int etEmail = 2131296476;
        public static int etName = 2131296477;
        public static int etPassword = 2131296478;
        public static int iconCircle = 2131296521;
        public static int imageView = 2131296527;
        public static int imageView2 = 2131296528;
        public static int ivCartFraccionableTag = 2131296537;
        public static int ivDetailImage = 2131296538;
        public static int ivFavorite = 2131296539;
        public static int ivIcon = 2131296540;
        public static int ivProduct = 2131296541;
        public static int ivProductFraccionableTag = 2131296542;
        public static int ivProfilePicture = 2131296543;
        public static int llOrderItemsRows = 2131296556;
        public static int llOrderItemsTable = 2131296557;
        public static int loadingOverlay = 2131296558;
        public static int loadingOverlayRoot = 2131296559;
        public static int navView = 2131296619;
        public static int nav_logout = 2131296620;
        public static int nav_orders_history = 2131296621;
        public static int progressBar = 2131296680;
        public static int progressBarLogin = 2131296681;
        public static int rbCash = 2131296686;
        public static int rbCredit = 2131296687;
        public static int rbQr = 2131296688;
        public static int rbTransferencia = 2131296689;
        public static int rgPayment = 2131296694;
        public static int rvCart = 2131296701;
        public static int rvCategories = 2131296702;
        public static int rvOrders = 2131296703;
        public static int rvProducts = 2131296704;
        public static int summarySection = 2131296766;
        public static int tvActiveUserName = 2131296818;
        public static int tvCartItemSubtotal = 2131296819;
        public static int tvCartProductName = 2131296820;
        public static int tvCartProductPrice = 2131296821;
        public static int tvCartQty = 2131296822;
        public static int tvCategoryName = 2131296823;
        public static int tvCheckoutSubtotal = 2131296824;
        public static int tvCheckoutTotal = 2131296825;
        public static int tvDetailName = 2131296826;
        public static int tvDetailPrice = 2131296827;
        public static int tvDetailQty = 2131296828;
        public static int tvDeveloper = 2131296829;
        public static int tvEmpty = 2131296830;
        public static int tvFingerprintSupport = 2131296831;
        public static int tvFraccionableTag = 2131296832;
        public static int tvFraccionableWarning = 2131296833;
        public static int tvMessage = 2131296834;
        public static int tvOrderCustomer = 2131296835;
        public static int tvOrderDate = 2131296836;
        public static int tvOrderDelivery = 2131296837;
        public static int tvOrderDeliveryCost = 2131296838;
        public static int tvOrderError = 2131296839;
        public static int tvOrderId = 2131296840;
        public static int tvOrderStatus = 2131296841;
        public static int tvOrderTotal = 2131296842;
        public static int tvOrdersToday = 2131296843;
        public static int tvProductName = 2131296844;
        public static int tvProductPrice = 2131296845;
        public static int tvProductPriceBottom = 2131296846;
        public static int tvProductRating = 2131296847;
        public static int tvTitle = 2131296848;
        public static int tvTotal = 2131296849;
        public static int tvVersion = 2131296850;
        public static int webMap = 2131296865;

        private id() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    public static final class color {
        public static int bg_light = 2131099681;
        public static int black = 2131099683;
        public static int bone = 2131099684;
        public static int border_light = 2131099685;
        public static int brand_green = 2131099686;
        public static int brand_green_dark = 2131099687;
        public static int category_chip_text = 2131099702;
        public static int danger_red = 2131099703;
        public static int ic_launcher_background = 2131099752;
        public static int info_blue = 2131099753;
        public static int purple_200 = 2131100589;
        public static int purple_500 = 2131100590;
        public static int purple_700 = 2131100591;
        public static int teal_200 = 2131100604;
        public static int teal_700 = 2131100605;
        public static int text_muted = 2131100606;
        public static int warn_amber = 2131100609;
        public static int white = 2131100610;

        private color() {
        }
    }

    public static final class menu {
        public static int menu_drawer_home = 2131623936;
        public static int menu_home = 2131623937;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }
}
