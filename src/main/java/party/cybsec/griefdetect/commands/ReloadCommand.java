/*
 * Reloads the plugin from its main command. Player senders must pass the reload permission check;
 * console and other senders skip it. A reload refreshes the configuration first, then modules,
 * webhook and chat alert settings, and finally clears the permission cache. Any exception is
 * reported to both the sender and the server log.
 */
package party.cybsec.griefdetect.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import party.cybsec.griefdetect.GriefDetectPlugin;
import party.cybsec.griefdetect.config.PluginConfig;
import party.cybsec.griefdetect.core.ChatAlertManager;
import party.cybsec.griefdetect.core.ModuleManager;
import party.cybsec.griefdetect.core.PermissionManager;
import party.cybsec.griefdetect.core.WebhookManager;

/**
 * Command executor for the main GriefDetect plugin command.
 * 
 * <p>Handles reload functionality with error handling. Players need reload
 * permission; other senders may always reload.</p>
 */
public class ReloadCommand implements CommandExecutor {
    
    private final GriefDetectPlugin plugin;
    private final PermissionManager permissionManager;
    private final PluginConfig config;
    private final ModuleManager moduleManager;
    private final WebhookManager webhookManager;
    private final ChatAlertManager chatAlertManager;
    
    /**
     * Creates a new reload command handler.
     * 
     * @param plugin the plugin instance
     */
    public ReloadCommand(GriefDetectPlugin plugin) {
        // Managers are captured once here, so this command must be constructed after the plugin
        // has created its core systems.
        this.plugin = plugin;
        this.permissionManager = plugin.getPermissionManager();
        this.config = plugin.getPluginConfig();
        this.moduleManager = plugin.getModuleManager();
        this.webhookManager = plugin.getWebhookManager();
        // getChatAlertManager builds a new instance on every call, so this command reloads its own
        // ChatAlertManager rather than a shared one.
        this.chatAlertManager = plugin.getChatAlertManager();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            if (!permissionManager.canReload(player)) {
                sender.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }
        }
        
        reloadPlugin(sender);
        return true;
    }
    
    private void reloadPlugin(CommandSender sender) {
        try {
            // Configuration is reloaded first so that managers reading PluginConfig during their
            // own reload see the new values.
            config.reload();
            moduleManager.reloadModules();
            webhookManager.reload();
            chatAlertManager.reload();
            permissionManager.clearAllCache();
            
            sender.sendMessage("§aGriefDetect configuration reloaded successfully!");
            plugin.getLogger().info("Plugin reloaded by " + sender.getName());
            
        } catch (Exception e) {
            sender.sendMessage("§cError reloading plugin: " + e.getMessage());
            plugin.getLogger().severe("Error reloading plugin: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
