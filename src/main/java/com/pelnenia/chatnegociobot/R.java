package com.pelnenia.chatnegociobot;

public final class R {

    public static final class color {
        public static int black = 2131099681;
        public static int colorPrimary = 2131099696;
        public static int ic_launcher_background = 2131099764;
        public static int white = 2131100414;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_edittext_busqueda = 2131230842;
        public static int bg_mensaje_enviado = 2131230843;
        public static int bg_mensaje_recibido = 2131230844;
        public static int bg_option_selected = 2131230845;
        public static int bg_option_unselected = 2131230846;
        public static int borde_redondeado = 2131230847;
        public static int ic_arrow_back = 2131230961;
        public static int ic_arrow_back_white_24dp = 2131230963;
        public static int ic_arrow_drop_down = 2131230964;
        public static int ic_cambiar_usuario = 2131230971;
        public static int ic_clear = 2131230972;
        public static int ic_close = 2131230975;
        public static int ic_comment = 2131230976;
        public static int ic_document = 2131230977;
        public static int ic_envio_masivo = 2131230978;
        public static int ic_facebook = 2131230979;
        public static int ic_image = 2131230980;
        public static int ic_instagram = 2131230981;
        public static int ic_launcher_background = 2131230983;
        public static int ic_launcher_foreground = 2131230984;
        public static int ic_mic = 2131230988;
        public static int ic_microphone = 2131230989;
        public static int ic_more_vert = 2131230990;
        public static int ic_notification = 2131230995;
        public static int ic_paper_plane = 2131230996;
        public static int ic_pause = 2131230997;
        public static int ic_pause_red = 2131230998;
        public static int ic_play = 2131230999;
        public static int ic_report = 2131231000;
        public static int ic_send = 2131231002;
        public static int ic_sms_send = 2131231003;
        public static int ic_stat_name = 2131231004;
        public static int ic_stop = 2131231005;
        public static int ic_view_column = 2131231006;
        public static int ic_whatsapp = 2131231007;
        public static int ic_whatsapp_send = 2131231008;
        public static int ic_world_icon = 2131231009;
        public static int logo = 2131231010;
        public static int ripple_clickable = 2131231084;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_cambiar_usuario = 2131361851;
        public static int action_envio_masivo = 2131361855;
        public static int action_lista_telefonos = 2131361857;
        public static int bottomLayout = 2131361892;
        public static int btnCambiarToken = 2131361897;
        public static int btnCancelReply = 2131361898;
        public static int btnEnviar = 2131361899;
        public static int btnImagen = 2131361900;
        public static int btnLoadMore = 2131361901;
        public static int btnMic = 2131361902;
        public static int btnPlayAudio = 2131361903;
        public static int buttonCerrar = 2131361904;
        public static int buttonGoogleSignIn = 2131361905;
        public static int buttonLogin = 2131361906;
        public static int buttonLogout = 2131361907;
        public static int connection_status = 2131361934;
        public static int contenedorMensajes = 2131361937;
        public static int controlsLayout = 2131361942;
        public static int editNombreCliente = 2131361986;
        public static int editNuevoMensaje = 2131361987;
        public static int editTextBuscar = 2131361988;
        public static int editTextPassword = 2131361989;
        public static int editTextUsername = 2131361990;
        public static int headerRow = 2131362081;
        public static int horizontalScroll = 2131362088;
        public static int iconRow = 2131362091;
        public static int imageLogo = 2131362098;
        public static int ivAccionWhatsApp = 2131362107;
        public static int ivNewMessage = 2131362108;
        public static int ivReporte = 2131362109;
        public static int ivSms = 2131362110;
        public static int ivWhatsApp = 2131362111;
        public static int kanbanContainer = 2131362114;
        public static int main = 2131362127;
        public static int menu_copiar = 2131362155;
        public static int numerosSMS = 2131362208;
        public static int numerosWA = 2131362209;
        public static int overlay = 2131362230;
        public static int pbEnviar = 2131362241;
        public static int pbGlobal = 2131362242;
        public static int progressLoading = 2131362249;
        public static int progressUploading = 2131362250;
        public static int replyPreview = 2131362256;
        public static int rvCategorias = 2131362265;
        public static int scrollViewMensajes = 2131362275;
        public static int switchBot = 2131362331;
        public static int tag_column_id = 2131362337;
        public static int textVersion = 2131362354;
        public static int toolbar = 2131362370;
        public static int tvActivo = 2131362382;
        public static int tvCategoria = 2131362383;
        public static int tvHeaderAcciones = 2131362384;
        public static int tvHeaderActivo = 2131362385;
        public static int tvHeaderCategoria = 2131362386;
        public static int tvHeaderPlantilla = 2131362387;
        public static int tvHeaderWhats = 2131362388;
        public static int tvMuestraReg = 2131362389;
        public static int tvPlantilla = 2131362390;
        public static int tvShortcode = 2131362391;
        public static int tvSmsLabel = 2131362392;
        public static int tvWhatsAppLabel = 2131362393;
        public static int txtReplyPreview = 2131362394;
        public static int webview = 2131362410;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_envio_masivo = 2131558428;
        public static int activity_lista_telefonos = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_mensajes_cliente = 2131558431;
        public static int bottom_sheet_dialog = 2131558432;
        public static int item_categoria = 2131558462;
        public static int item_shortcode = 2131558463;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
        public static int ic_stat_name = 2131755011;

        private mipmap() {
        }
    }

    public static final class menu {
        public static int menu_envio_masivo = 2131689472;
        public static int menu_lista_telefonos = 2131689473;
        public static int menu_opciones_telefono = 2131689474;

        private menu() {
        }
    }

    public static final class string {
        public static int app_name = 2131951644;
        public static int channel_description = 2131951660;
        public static int channel_name = 2131951661;
        public static int default_web_client_id = 2131951684;
        public static int gcm_defaultSenderId = 2131951744;
        public static int google_api_key = 2131951745;
        public static int google_app_id = 2131951746;
        public static int google_crash_reporting_api_key = 2131951747;
        public static int google_storage_bucket = 2131951748;
        public static int play_audio = 2131951866;
        public static int project_id = 2131951867;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_ChatPelnenia = 2132017241;
        public static int Theme_ChatPelnenia = 2132017735;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;

        private xml() {
        }
    }

    private R() {
    }
}
