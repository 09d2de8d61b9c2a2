package com.example.imagetopainting;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Charges through Vault's Economy when a provider is registered. */
public final class EconomyHook {
    private Economy economy;

    /** Looks the provider up again, so /itp reload finds one registered after enable. */
    public void init() {
        RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
        economy = provider == null ? null : provider.getProvider();
    }

    public boolean hasEconomy() { return economy != null; }

    /** Withdraws the amount when the player has enough; otherwise takes nothing and is not allowed. */
    public Charge charge(Player player, double amount) {
        if (economy.getBalance(player) < amount || !economy.withdrawPlayer(player, amount).transactionSuccess()) {
            return Charge.refused();
        }
        Economy used = economy;
        return new Charge(true, true, amount, () -> used.depositPlayer(player, amount));
    }

    /** The receipt of every payment mode; its refund action runs at most once. */
    public static final class Charge implements PaymentReceipt {
        private final boolean allowed;
        private final boolean charged;
        private final double amount;
        private Runnable refund;

        Charge(boolean allowed, boolean charged, double amount, Runnable refund) {
            this.allowed = allowed;
            this.charged = charged;
            this.amount = amount;
            this.refund = refund;
        }

        public static Charge free() { return new Charge(true, false, 0.0D, null); }

        static Charge refused() { return new Charge(false, false, 0.0D, null); }

        @Override
        public boolean allowed() { return allowed; }

        @Override
        public boolean charged() { return charged; }

        @Override
        public double amount() { return amount; }

        @Override
        public synchronized void refund() {
            if (refund == null) return;
            Runnable action = refund;
            refund = null;
            action.run();
        }
    }
}
